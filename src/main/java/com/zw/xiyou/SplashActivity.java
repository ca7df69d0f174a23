/*
 * Launch screen that requires consent and an update check before opening MainActivity. onCreate
 * shows the PrivateService dialog until the agreement flag is stored in SdCard, and then hotFix
 * runs the update check. Only a successful check leads to init_SDK, which starts the analytics and
 * ad SDKs and moves on to MainActivity whether the ad SDK starts or fails. The download callbacks
 * and the permission result call back into the same HotFixUtils instance, so they depend on hotFix
 * having run first.
 */
package com.zw.xiyou;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.arialyy.aria.core.task.DownloadTask;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.zw.mylibrary.hotupdate.HotFixListener;
import com.zw.mylibrary.hotupdate.HotFixUtils;
import com.zw.mylibrary.utils.LogUtils;
import com.zw.mylibrary.utils.ToastUtils;

public class SplashActivity extends Activity{
    private static final String TAG = "SplashActivity";
    private HotFixUtils hotFixUtils;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the launch intent only brings an existing task to the front, this new instance
        // closes at once so the flow does not restart over the running game.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.splash);
        // A missing key reads as false, so the first launch shows the consent dialog.
        boolean agreed = SdCard.getBoolean(this, "agreement");
        if (!agreed){
            new PrivateService(this, new TermsofServiceListener() {
                @Override
                public void onAgree() {
                    SdCard.putBoolean(SplashActivity.this, "agreement", true);
                    // The update check starts only after the flag is saved. A decline finishes the
                    // activity and nothing else runs.
                    hotFix();
                }

                @Override
                public void onCancel() {
                    finish();
                }
            }).showPrivate();
        } else {
            hotFix();
        }
    }
    private void hotFix(){
        hotFixUtils=new HotFixUtils(SplashActivity.this);
        hotFixUtils.HotFix(new HotFixListener() {
            @Override
            public void onSuccess() {
                init_SDK();
            }

            @Override
            public void onFailure() {
                // On failure the activity stays on the splash screen with a toast and never
                // reaches MainActivity.
                ToastUtils.show(SplashActivity.this,"网络异常，请打开网络后重启游戏！");
                LogUtils.w(TAG,"没有网络");
            }
        });
    }
    private void init_SDK(){
        // Analytics start only here, after consent and a successful update check, so nothing is
        // initialized before the user agrees.
        InitConfig config = new InitConfig("YOUR_APPLOG_APP_ID", "toutiao");
        config.setImeiEnable(false);
        config.setAutoTrackEnabled(true);
        config.setLogEnable(false);
        config.setEnablePlay(true);
        AppLog.setEncryptAndCompress(true);
        AppLog.init(this,config);


        // The ad SDK is initialized with the application context. The start callback decides when
        // to leave this screen.
        TTAdSdk.init(getApplicationContext(), buildConfig());
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                LogUtils.w(TAG,"初始化成功，加载开屏广告");
                startMainActivity();

            }
            @Override
            public void fail(int code, String msg) {
                LogUtils.w(TAG, "CSJ SDK init Fail" + msg + "errCode=" + code);
                // A failed ad SDK start is logged, but the flow still continues to MainActivity,
                // so ads never block entry to the game.
                startMainActivity();
            }
        });
    }

    private void startMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish removes the splash from the back stack, so pressing back in MainActivity does not
        // return here.
        finish();

    }
    private static TTAdConfig buildConfig(){
        return new TTAdConfig.Builder()
                .appId("YOUR_TTAD_APP_ID")
                .useMediation(true)
                .supportMultiProcess(true)
                .build();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are consumed on this screen, so back cannot abandon the consent and update
        // flow. Other keys take the default path.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * Called by the download proxy. hotFixUtils is only set once hotFix has run; progress, install and
     * the retry notice after a failed download happen only on API 23+.
     */
    protected void Running(DownloadTask task){
        LogUtils.w(TAG,"下载进度"+task.getPercent());
        // The percentage reaches the update progress bar only on API 23 and above; on older
        // versions it is only logged.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            hotFixUtils.setDownProgressbar(task.getPercent());
        }
    }

    protected void taskResume(DownloadTask task) {

    }
    protected void taskComplete(DownloadTask task) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            // A finished download is handed to installApk only on API 23 and above; on older
            // versions nothing follows the download.
            hotFixUtils.installApk();
        }
    }

    protected void taskFail(DownloadTask task){
        // A null task is a stop or resume of a download that does not exist yet, not a failed one.
        if (task != null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            hotFixUtils.showDialogView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogUtils.w(TAG,"权限申请结果"+requestCode);
        // Only request code 1010 is handled; results for any other code are just logged.
        if (requestCode==1010){
            // Both permissions must be granted. The download then starts and its view is shown,
            // again only on API 23 and above.
            if(hasNecessaryPMSGranted()){
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    hotFixUtils.onStart();
                    hotFixUtils.showDownloadView();
                }
            }else {

                new AlertDialog.Builder(this)
                        .setTitle("权限申请")
                        .setMessage("请在设置-权限管理中开启电话和存储空间权限，以正常更新应用。")
                        .setPositiveButton("去设置", (dialog, which) -> {
                            // Opens this app's details page in Settings and finishes the splash,
                            // so the next launch starts again from onCreate.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            finish();
                        })
                        .setNeutralButton("取消", (dialog, which) -> {
                            // Cancel ends the whole process, not just this activity.
                            System.exit(0);//退出游戏
                        })
                        .setCancelable(false).create().show();



            }
        }
    }


    /**
     * Returns false if either permission is missing, which leads to the settings dialog.
     */
    private boolean hasNecessaryPMSGranted(){
        //判断权限
        return (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

}
