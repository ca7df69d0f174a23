/*
 * Checks a server for a newer app build, downloads it with Aria and hands the APK to the system
 * installer. HotFix posts the installed versionCode; when an update is reported, it keeps the
 * download URL and asks the user to grant permissions or quit. With permissions in place, onStart
 * registers Aria and this receiver for network broadcasts. showDownloadView then opens a progress
 * dialog and starts the download task, which the receiver resumes or stops as connectivity
 * changes. setDownProgressbar, showDialogView and installApk update the progress views, offer a
 * retry and install the file; all paths share url, taskId and one cached APK file.
 */
package com.zw.mylibrary.hotupdate;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.arialyy.aria.core.Aria;
import com.kongzue.dialogx.DialogX;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.zw.mylibrary.utils.HttpListener;
import com.zw.mylibrary.utils.HttpUtils;
import com.zw.mylibrary.utils.LogUtils;
import com.zw.xiyou.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class HotFixUtils extends BroadcastReceiver {
    /**
     * Name of the single APK file inside the download cache directory.
     */
    private static final String apkFileName = "xiyou.apk";
    /**
     * Endpoint that HotFix posts the version check to.
     */
    private static final String checkVersionUrl = "https://update.example/p68/client/hot_update/check/version";
    private final Activity mActivity;
    private static final String TAG = HotFixUtils.class.getSimpleName();
    /**
     * The three progress views are null until the delayed block in showDownloadView looks them up
     * by tag.
     */
    protected ProgressBar progressBar = null;
    protected TextView tipText = null;
    protected TextView progressText = null;
    /**
     * Id of the current Aria download; showDownloadView and the retry in showDialogView set it,
     * and onReceive uses it to resume or stop the download.
     */
    private long taskId;
    /**
     * Download address from the last check reply that reported an update.
     */
    private String url;
    private String gameVersionCode;
    /**
     * The no-network dialog, kept so that repeated broadcasts do not stack copies; it is separate
     * from alertDialog, the retry dialog.
     */
    private AlertDialog dialog;
    /**
     * Message code for progress updates.
     */
    private static final int PROGRESS = 100;
    /**
     * Bound to the looper of the thread that constructs this object, so construction needs a
     * thread with a looper or requireNonNull throws; handleMessage needs progressText and
     * progressBar to be set already.
     */
    private final Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper())) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == PROGRESS) {
                String text = (String) msg.obj;
                progressText.setText(text);
                progressBar.setProgress(msg.arg1);
            }
        }
    };
    /**
     * All three are requested together whenever a needed one is missing; on Android 10 and later,
     * only the read permission is checked.
     */
    private static final String[] MYPERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    /**
     * Retry dialog from showDialogView; installApk hides it before installing.
     */
    private AlertDialog alertDialog;

    public HotFixUtils(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * Result handling: code 0 with data.code 1 prompts for the update, and any other data.code
     * calls onSuccess. Code 1002 repeats the whole check with the same parameters; other codes
     * call onFailure, as does a reply that is not the expected JSON.
     */
    public void HotFix(HotFixListener listener) {
        // Fills gameVersionCode first; if the package lookup fails, the field keeps its earlier
        // value, which is null on a first call.
        getGameVersionCode(mActivity);
        Map<String, Object> params = new HashMap<>();
        // Fixed identifiers sent with every check, plus the installed versionCode as a string.
        params.put("game", 1);
        params.put("sdk", 52);
        params.put("platform", 2);
        params.put("version", gameVersionCode);
        HttpUtils.HttpPostRequest(false, checkVersionUrl, params, new HttpListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    LogUtils.w(TAG, "response" + response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) { // 成功
                        // data arrives as a string and is parsed again as its own JSON object.
                        JSONObject dataJsonObject = new JSONObject(jsonObject.getString("data"));
                        int hotUpdateCode = dataJsonObject.getInt("code");
                        if (hotUpdateCode == 1) {
                            url = dataJsonObject.getString("url");
                            // The dialog cannot be cancelled, so the user must either grant
                            // permissions and download or quit; the listener is not called on this
                            // path.
                            MessageDialog.build()
                                    .setTheme(DialogX.THEME.AUTO)
                                    .setTitle("发现最新版本")
                                    .setMessage("为了您能体验到最新的功能，请下载安装最新版本。需要申请以下权限：\n" +
                                            "权限一：\n" +
                                            "电话：读取通话状态和移动网络信息。目的：获取网络状态，保证应用正常下载。\n" +
                                            "权限二：\n" +
                                            "存储空间：访问图片、视频、音频文件。目的：将下载的应用写入存储空间。\n" +
                                            "缺少更新的必要权限将无法更新。")
                                    .setOkButton(R.string.dialog_ok)
                                    .setOkButton((baseDialog, v) -> {
                                        // Starts the download at once if permissions are held;
                                        // otherwise it asks for them.
                                        requestPermission();
                                        return false;
                                    })
                                    .setOtherButton("退出游戏")
                                    .setOtherButtonClickListener((baseDialog, v) -> {
                                        // Ends the activity and then the whole process.
                                        mActivity.finish();
                                        System.exit(0);
                                        return false;
                                    })
                                    .setCancelable(false).show();
                        } else {
                            listener.onSuccess();
                        }
                    } else if (code == 1002) {
                        // Repeats with the same listener and reads the version code again.
                        HotFix(listener);
                    } else {
                        LogUtils.w(TAG, response);
                        listener.onFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing field or a non-JSON body lands here, for example a reply with code
                    // 0 but no data.
                    listener.onFailure();
                }
            }

            @Override
            public void onFail(String error) {
                // Request failures reported by HttpUtils also end in onFailure.
                listener.onFailure();
                Log.w(TAG, "onFailure: userCenter Fail ======" + error);
                LogUtils.w(TAG, error);
            }
        });
    }

    /**
     * Returns false at the first permission not granted; on Q and later only READ_EXTERNAL_STORAGE
     * counts, and before that all three in MYPERMISSIONS must be granted.
     */
    private boolean checkPermissionAllGranted() {
        boolean isGranted = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } else {
            for (String permission : MYPERMISSIONS) {
                if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    break;
                }
            }
        }
        return isGranted;
    }

    /**
     * Only the granted path starts the download; the other asks for all three permissions under
     * request code 1010 and returns.
     */
    private void requestPermission() {
        if (checkPermissionAllGranted()) {
            LogUtils.w(TAG, "不需要权限");
            // onStart runs before the download view so that Aria is registered and the network
            // receiver is listening when the task is created.
            onStart();
            showDownloadView();
        } else {
            LogUtils.w(TAG, "需要权限");
            ActivityCompat.requestPermissions(mActivity, MYPERMISSIONS, 1010);
        }
    }

    /**
     * Waits one second on the main thread, then shows a non-cancellable bottom dialog and creates
     * the Aria task for url at the path from getFile.
     */
    public void showDownloadView() {
        LogUtils.w(TAG, "要开始下载了！！！！");
        // 使用主线程的Handler延迟执行
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            LogUtils.w(TAG, "不需要申请权限");
            Dialog dialog = new Dialog(mActivity, R.style.BottomDialog_Animation);
            View view = LayoutInflater.from(mActivity).inflate(R.layout.download_layout, null);
            dialog.setContentView(view);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            view.setLayoutParams(layoutParams);
            Objects.requireNonNull(dialog.getWindow()).setGravity(Gravity.BOTTOM);
            dialog.show();
            dialog.setCancelable(false);
            // onReceive resumes or stops the download by this returned id.
            taskId = Aria.download(mActivity)
                    .load(url)
                    .setFilePath(getFile().toString())
                    .create();
            LogUtils.w(TAG, "taskID=====" + taskId);

            // The views are found by tag, not by id, so the layout must set these tags.
            progressBar = view.findViewWithTag("ProgressBar");
            tipText = view.findViewWithTag("TextView_1");
            progressText = view.findViewWithTag("TextView_2");
            LogUtils.d(TAG, "添加解压界面: ");
            tipText.setText("更新中，请保持前台更新，不要关闭页面");
        }, 1000);
    }

    /**
     * Does nothing when the file is missing; a file whose package name or signatures differ from
     * this app is deleted instead of installed.
     */
    public void installApk() {
        if (alertDialog != null) {
            alertDialog.hide();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = getFile(); // 获取文件
        if (file.exists()) { // 如果文件存在
            if (!isSignedLikeInstalledApp(file)) {
                Log.w(TAG, "installApk: package or signature mismatch");
                file.delete();
                return;
            }
            Log.w(TAG, "installApk: ========================");
            // From Android 7 a file URI cannot be passed to another app, so the APK goes through a
            // FileProvider at authority packageName + ".fileProvider" with read permission
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 适配Android7.0
                Log.w(TAG, "installApk: =================7");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(
                        mActivity, mActivity.getPackageName() + ".fileProvider", file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                // Older versions take a plain file URI.
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mActivity.startActivity(intent); // 启动意图
        }
    }

    public void onStart() { // 添加观察者模式、注册广播接收器
        Aria.download(mActivity).register(); // 注册下载监听器
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // From here on, onReceive fires on Wi-Fi and connectivity changes, even before a task
        // exists.
        mActivity.registerReceiver(this, intentFilter);

        // Clears earlier Aria tasks before the new download and lets Aria retry when there is no
        // network.
        Aria.download(mActivity).removeAllTask(true);

        Aria.get(mActivity).getAppConfig()
                .setNotNetRetry(true);
    }


    /**
     * True only if the APK parses, carries at least one signature, has this app's package name,
     * and its signature set equals the installed app's; comparing as sets ignores order.
     */
    private boolean isSignedLikeInstalledApp(File file) {
        PackageManager pm = mActivity.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !mActivity.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            // A failed lookup of this app itself counts as a mismatch.
            PackageInfo installedInfo = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The path is <external cache>/download/xiyou.apk; the directory is created on demand so that
     * both the download and installApk can use it.
     */
    private File getFile() {
        File externalCacheDir = mActivity.getExternalCacheDir(); // 获取外部缓存目录
        File downloadDir = new File(externalCacheDir, "download");
        if (!downloadDir.exists()) { // 先判断目录是否存在，没有则创建
            downloadDir.mkdirs();
        }

        return new File(downloadDir, apkFileName); // 返回文件
    }


    /**
     * Stores versionCode as a decimal string, so 37 becomes "37".
     */
    private void getGameVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            gameVersionCode = Integer.toString(packageInfo.versionCode);
            Log.w(TAG, "getGameVersionCode: gameVersionCode======" + gameVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts through handler so the views are updated on its thread; progress 42 shows "42%" and
     * sets the bar to 42.
     */
    public void setDownProgressbar(int progress) {
        Message message = handler.obtainMessage();
        message.what = PROGRESS;
        message.obj = progress + "%";
        message.arg1 = progress;
        handler.sendMessage(message);
    }

    /**
     * Retry creates a fresh Aria task for the same url and file and replaces taskId; the dialog
     * cannot be cancelled, so retry and exit are the only ways out.
     */
    public void showDialogView() {
        alertDialog = new AlertDialog.Builder(mActivity).setTitle("提示")
                .setMessage("网络异常，请检查后重试！")
                .setPositiveButton("重试", (dialog, which) -> {
                    taskId = Aria.download(mActivity)
                            .load(url)
                            .setFilePath(getFile().toString())
                            .create();
                })
                .setNeutralButton("退出游戏", (dialog, which) -> {
                    mActivity.finish();
                    System.exit(0);
                })
                .setCancelable(false)
                .create();
        alertDialog.show();
    }


    @Override
    public void onReceive(Context context, Intent intent) { // 监听网络变化
        // Every network broadcast either resumes or stops the current task, so a brief drop pauses
        // the download and reconnecting continues it.
        if (isNetworkAvailable(context)) {
            hideDialog();
            Aria.download(mActivity).load(taskId).resume();
        } else {
            showDialog();
            Aria.download(mActivity).load(taskId).stop();
        }
    }

    /**
     * Returns early when the dialog is already visible, so repeated broadcasts while offline show
     * only one.
     */
    private void showDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        // The OK button only closes the dialog; the download stays stopped until a broadcast
        // arrives while connected.
        dialog = new AlertDialog.Builder(mActivity)
                .setTitle("提示")
                .setMessage("暂无网络连接，请检查！")
                .setPositiveButton("确定", (dialogInterface, i) -> {

                })
                .setCancelable(false)
                .create();
        dialog.show();

    }

    /**
     * hide keeps the dialog object; showDialog builds a new one next time because a hidden dialog
     * is not showing.
     */
    private void hideDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.hide();
        }
    }

    /**
     * Connected means an active network that reports isConnected; a missing service counts as
     * offline.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }
}
