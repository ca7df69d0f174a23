/*
 * A base class of empty hooks that mirror the activity lifecycle, plus init and GL view setup. A
 * service subclass overrides only the callbacks it needs. Any hook it leaves alone does nothing
 * when forwarded, so adding a forward here never breaks existing services.
 */
package org.cocos2dx.javascript.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * 服务类基类：SDKWrapper 按 project.json 的 serviceClassPath 加载并转发生命周期，
 * 各方法默认什么也不做，由具体服务重写。
 */
public class SDKClass {
    public void init(Context context) {
    }

    public void setGLSurfaceView(GLSurfaceView view) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onBackPressed() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
