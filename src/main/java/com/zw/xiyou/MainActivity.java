/*
 * The Cocos2d-x game activity hands its GL surface view and frame layout to the SDKWrapper
 * singleton when it is created. It then forwards every lifecycle, result, new-intent, back-press,
 * configuration and state-saving callback to that singleton. Each forward runs after the
 * superclass call, except back-press, where the wrapper is told before the activity begins
 * finishing. Because the wrapper outlives any one activity, a recreated activity registers itself
 * again in onCreate, and the wrapper's context then follows the newest instance.
 */
package com.zw.xiyou;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * 游戏主界面：把 GL 视图和游戏布局交给 SDKWrapper，并转发生命周期。
 */
public class MainActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mGLSurfaceView and mFrameLayout are inherited fields built during super.onCreate, so
        // they may only be handed on after it returns.
        super.onCreate(savedInstanceState);
        // setGLSurfaceView 读取 project.json 的服务类，必须在 init 之前
        SDKWrapper.getInstance().setGLSurfaceView(mGLSurfaceView, this);
        SDKWrapper.getInstance().init(this, mFrameLayout);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDKWrapper.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.getInstance().onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.getInstance().onRestart();
    }

    @Override
    protected void onDestroy() {
        // The wrapper is told after the activity has run its own teardown.
        super.onDestroy();
        SDKWrapper.getInstance().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.getInstance().onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // The wrapper is told first because super.onBackPressed then finishes the activity.
        SDKWrapper.getInstance().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SDKWrapper.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SDKWrapper.getInstance().onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SDKWrapper.getInstance().onSaveInstanceState(outState);
    }
}
