/*
 * Bridges a Cocos2d-x JavaScript game to native Android services. JS commands arrive through
 * call() and are queued as Messages. The handler's switch sends each one to login, ads, payment,
 * clipboard, agreement pages or exit. Results go back to JS as escaped JSON passed to sdkToCocos
 * through Cocos2dxJavascriptJavaBridge.evalString on the GL thread. Plugin SDKClass instances
 * named in assets/project.json are loaded once and receive every forwarded Activity lifecycle
 * callback. setGLSurfaceView must run first, because it creates the list that init and all
 * forwarders iterate and it sets the Activity used by everything else.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bytedance.ads.convert.hume.readapk.HumeSDK;
import com.bytedance.applog.game.GameReportHelper;
import com.kongzue.dialogx.DialogX;
import com.kongzue.dialogx.dialogs.MessageDialog;
import com.lzf.easyfloat.EasyFloat;
import com.zw.mylibrary.controller.AccountAuth;
import com.zw.mylibrary.controller.LoginFactory;
import com.zw.mylibrary.model.MinorDialog;
import com.zw.mylibrary.utils.Clipboard;
import com.zw.mylibrary.utils.HttpListener;
import com.zw.mylibrary.utils.HttpUtils;
import com.zw.mylibrary.utils.LogUtils;
import com.zw.mylibrary.utils.SdCard;
import com.zw.xiyou.AdManager;
import com.zw.xiyou.GamePayView;
import com.zw.xiyou.MyApplication;
import com.zw.xiyou.TermsofServiceListener;
import com.zw.xiyou.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.cocos2dx.javascript.service.SDKClass;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.okhttp3.Call;
import org.cocos2dx.okhttp3.OkHttpClient;
import org.cocos2dx.okhttp3.Request;
import org.cocos2dx.okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKWrapper implements JsInterface {
    /**
     * Created only by loadSDKClass and null until then, so init or any lifecycle forwarder called
     * earlier throws NullPointerException.
     */
    private List<SDKClass> sdkClasses;

    /**
     * Refreshed from the package info by getVersion on every sendToken call, then sent to JS in
     * the token payload.
     */
    private int versionCode;

    private static final String TAG = "SDKWrapper";
    /**
     * Set by both setGLSurfaceView and init; every handler branch, toast, dialog and runOnGLThread
     * call depends on it being non-null.
     */
    private Cocos2dxActivity mainActivity = null;
    /**
     * Holds the payload of the message being dispatched and is overwritten at the start of every
     * handleMessage, so a branch can rely on it only within its own dispatch.
     */
    String gameData;
    private FrameLayout gameView = null;
    /**
     * Created on the first getInstance call; the handler's login branch reaches back through it
     * rather than through this.
     */
    private static SDKWrapper mInstance;

    /**
     * Bound to the Looper of the thread that constructs the instance, and requireNonNull throws if
     * that thread has none, so the first getInstance must run on a looper thread; commands are
     * handled one at a time in arrival order.
     */
    private final Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper())) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.w(TAG, "handleMessage: ===========" + msg.what);
            // call() stores a String in obj, so the cast holds; cmd values not listed in the
            // switch only update gameData.
            gameData = (String) msg.obj;
            switch (msg.what) {
                // A saved token without the account-login flag is sent straight to JS. The flag
                // routes to phoneLogin instead, and with neither a fresh login starts through
                // Utils.Login and is reported as a registration.
                case 1://取token登录
                    String wxToken = SdCard.getString(mainActivity, "token");
                    boolean isPhone = SdCard.getBoolean(mainActivity, "isAccountLogin");
                    // An empty stored token counts as logged out, which is exactly what cmd 9
                    // writes to force the next login to start over.
                    if (!wxToken.isEmpty() && !isPhone) {
                        SDKWrapper.getInstance().sendToken(wxToken);
                        // Uses the same base URL and game_id, sdk and platform values as
                        // phoneLogin.
                        LoginFactory loginFactory = new LoginFactory(mainActivity);
                        loginFactory.setActivity(mainActivity);
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("game_id", 1);
                        hashMap.put("sdk", 52);
                        hashMap.put("platform", 2);
                        loginFactory.setParams("https://api.game.example/p68", hashMap);
                        loginFactory.setActivity(mainActivity);

                    } else if (isPhone) {
                        phoneLogin();
                    } else {
                        Utils.Login(mainActivity, MyApplication.mApi);
                        GameReportHelper.onEventRegister("wechat", true);
                    }
                    break;
                case 2://播放广告
                    AdManager.getInstance().showRewardVideoAd(mainActivity);
                    break;
                case 3://支付上报
                    Log.w("SDKW", "handleMessage: 这里是购买上报");
                    // gameData is handed unparsed to the pay view, which decides how to read it.
                    GamePayView.getInstance().showPayStyle(mainActivity, gameData);
                    break;
                case 4://隐私协议
                    // The privacy and user agreement pages open in whatever app handles
                    // ACTION_VIEW for the link.
                    Uri uri = Uri.parse("https://www.studio.example/yszc/xiyou/ysxy.html");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    mainActivity.startActivity(intent);
                    break;
                case 5://用户协议
                    Uri uri2 = Uri.parse("https://www.studio.example/yszc/xiyou/yhxy.html");
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, uri2);
                    mainActivity.startActivity(intent2);
                    break;
                case 6://退出游戏
                    mainActivity.finish();
                    // finish only schedules destruction; System.exit(0) then ends the process
                    // without waiting for the Activity's later callbacks.
                    System.exit(0);
                    break;
                case 7://复制到粘贴板
                    Clipboard.ClipboardUtil(mainActivity, gameData);
                    break;
                case 9://点击切换登录
                    // Blanking the token makes the next cmd 1 skip the direct-token path; when
                    // account login was active, the flag and stored credentials are cleared too,
                    // so that cmd 1 falls through to Utils.Login.
                    SdCard.putString(mainActivity, "token", "");
                    boolean isAccountLogin = SdCard.getBoolean(mainActivity, "isAccountLogin");
                    if (isAccountLogin) {
                        com.zw.xiyou.SdCard.putBoolean(mainActivity, "isAccountLogin", false);
                        com.zw.xiyou.SdCard.putString(mainActivity, "passWord", "");
                        com.zw.xiyou.SdCard.putString(mainActivity, "account", "");
                    }
                    // Any login floating window still shown is removed so it does not outlive the
                    // logged-out session.
                    if (EasyFloat.isShow()) {
                        EasyFloat.dismiss();
                    }
                    break;
                case 11://渠道上报
                    GameReportHelper.onEventRegister("wechat", true);
                    // gameData must be a JSON object with a token field or reportChannel throws.
                    reportChannel(gameData);
                    break;
                case 12://购买上报
                    try {
                        JSONObject jsonObject = new JSONObject(gameData);
                        int amount = jsonObject.getInt("amount");
                        // Purchases below 600 are dropped without a report; amount / 100 is
                        // integer division, so 650 reports 6, 600 reports 6 and 599 reports
                        // nothing.
                        if (amount < 600) {
                            return;
                        }
                        GameReportHelper.onEventPurchase("gift", jsonObject.getString("productName"), jsonObject.getString("productId"), 1, "wePay", "¥", true, amount / 100);
                    } catch (JSONException e) {
                        // Malformed JSON or a missing field is rethrown unchecked on the handler's
                        // thread.
                        throw new RuntimeException(e);
                    }
                    break;
                case 14://登录悬浮窗
                    LoginFactory loginFactory = new LoginFactory(mainActivity);
                    loginFactory.showFloatWindow(gameData);
                    break;
                case 17://切换账号
                    // Agreeing to the dialog tells JS to switch accounts with cmd 15; declining
                    // finishes the Activity and exits the process.
                    MinorDialog minorDialog = new MinorDialog(mainActivity, new TermsofServiceListener() {
                        @Override
                        public void onAgree() {
                            switchAccount();
                        }

                        @Override
                        public void onCancel() {
                            mainActivity.finish();
                            System.exit(0);
                        }
                    });
                    minorDialog.showPrivate();
                    break;
            }
        }
    };
    /**
     * One client is shared by every httpRequest call, so connections and threads are reused.
     */
    private final OkHttpClient mHttpClient;
    /**
     * Posts HTTP results to the main looper so ApiCallback implementations can show toasts and
     * dialogs directly.
     */
    private final Handler mCallbackHandler;

    /**
     * Lazily creates the shared instance; callers expect this single object, since the handler and
     * JS bridge state live on it.
     */
    public static SDKWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new SDKWrapper();
        }
        return mInstance;
    }

    public SDKWrapper() {
        mHttpClient = new OkHttpClient.Builder().build();
        mCallbackHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Iterates the list built by loadSDKClass, so setGLSurfaceView must have been called before
     * this.
     */
    public void init(Cocos2dxActivity activity, FrameLayout gameView) {
        this.mainActivity = activity;
        this.gameView = gameView;

        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.init(activity);
        }
    }


    public FrameLayout getGameView() {
        return gameView;
    }

    public Context getContext() {
        return mainActivity;
    }


    /**
     * Rebuilds the list on each call: every serviceClassPath entry is created through its
     * no-argument constructor and cast to SDKClass. Any failure, such as an unreadable file, bad
     * JSON, an unknown class or a failed cast, is logged and stops the loop; classes added before
     * the failure are kept and the list stays non-null.
     */
    public void loadSDKClass() {
        sdkClasses = new ArrayList<SDKClass>();
        try {
            String json = getJson(mainActivity);
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("serviceClassPath");
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                String classPath = jsonArray.getString(i);
                SDKClass sdkClass = (SDKClass) Class.forName(classPath).newInstance();
                this.sdkClasses.add(sdkClass);
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "Cocos内部错误" + e);
        }
    }

    /**
     * 获取assets目录下配置文件（project.json）内容
     */
    private String getJson(Context context) {
        StringBuilder sb = new StringBuilder();
        AssetManager am = context.getAssets();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(am.open("project.json")))) {
            String row;
            // Lines are joined without separators, which JSON tolerates except where a string
            // value spans lines.
            while ((row = reader.readLine()) != null) {
                sb.append(row);
            }

        } catch (IOException e) {
            LogUtils.w(TAG, "Cocos内部错误" + e);
            // A read error discards partial text so the caller never parses truncated JSON and
            // instead gets JSONException, which loadSDKClass catches.
            sb.delete(0, sb.length());
        }
        return sb.toString().trim();
    }


    /**
     * Loading the plugin list here is what makes init and the lifecycle forwarders usable; it must
     * come first in the Activity's setup.
     */
    public void setGLSurfaceView(GLSurfaceView cocos2dxGLSurfaceView, Cocos2dxActivity activity) {
        this.mainActivity = activity;
        //读取SDK配置类
        loadSDKClass();
        for (final SDKClass sdkClass : sdkClasses) {
            sdkClass.setGLSurfaceView(cocos2dxGLSurfaceView);
        }
    }

    /**
     * Each lifecycle forwarder calls the same-named method on every loaded SDKClass in
     * project.json order.
     */
    public void onResume() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onResume();
        }
    }

    public void onPause() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onPause();
        }
    }

    public void onDestroy() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onNewIntent(intent);
        }
    }

    public void onRestart() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onRestart();
        }
    }

    public void onStop() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onStop();
        }
    }

    public void onBackPressed() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onBackPressed();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onConfigurationChanged(newConfig);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onRestoreInstanceState(savedInstanceState);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onSaveInstanceState(outState);
        }
    }

    public void onStart() {
        for (SDKClass sdkClass : sdkClasses) {
            sdkClass.onStart();
        }
    }

    //JS回调原生方法
    @Override
    public void call(int cmd, String gameData) {
        // Queuing the command moves the work from whatever thread JS calls on onto the handler's
        // looper, where the branches touch the Activity.
        Message message = new Message();
        message.what = cmd;
        message.obj = gameData;
        handler.sendMessage(message);
    }


    /**
     * callJsSuccess 下面为使用各种jni层向JS层传递数据的方法
     *
     * @param isSuc 是否成功
     */
    public void callJsSuccess(boolean isSuc) {
        // Reports cmd 2 to JS with state 0 for success and 1 for failure.
        mainActivity.runOnGLThread(() -> {
            try {
                JSONObject successObj = new JSONObject();
                successObj.put("cmd", 2);
                successObj.put("state", 0);

                JSONObject failObj = new JSONObject();
                failObj.put("cmd", 2);
                failObj.put("state", 1);
                // Inner double quotes are escaped so the JSON fits inside a JS string literal:
                // {"cmd":2,"state":0} becomes sdkToCocos("{\"cmd\":2,\"state\":0}").
                String js = "sdkToCocos(\"" + (isSuc ? successObj : failObj).toString().replace("\"", "\\\"") + "\")";
                Cocos2dxJavascriptJavaBridge.evalString(js);
            } catch (JSONException e) {
                LogUtils.w(TAG, "Android Cocos 通信错误" + e);
            }
        });
    }

    /**
     * Posts the token with the HumeSDK channel only when a non-empty channel is found; the outcome
     * is logged and not returned to JS.
     */
    private void reportChannel(String gameData) {
        try {
            JSONObject jsonObject = new JSONObject(gameData);
            String token = jsonObject.getString("token");
            String channel = HumeSDK.getChannel(mainActivity);
            LogUtils.w(TAG, "渠道上报channel====" + channel);
            if (channel != null && !channel.equals("")) {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("token", token);
                hashMap.put("channel", channel);
                HttpUtils.HttpPostRequest(true, "https://api.game.example/p68/client/aoyu_sub_channel", hashMap, new HttpListener() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtils.w(TAG, "渠道上报成功" + response);
                    }

                    @Override
                    public void onFail(String error) {
                        LogUtils.w(TAG, "渠道上报失败" + error);
                    }
                });
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Exchanges an OAuth authorization code for an access token. Success goes to
     * processGetAccessTokenResult and an HTTP error shows its message. A network failure opens a
     * non-cancelable dialog whose button starts Utils.Login again.
     */
    public void getAccessToken(String code) {
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token" +
                "?appid=" + "YOUR_WECHAT_APP_ID" +
                "&secret=" + "YOUR_WECHAT_APP_SECRET" +
                "&code=" + code +
                "&grant_type=authorization_code";
        this.httpRequest(url, new ApiCallback<String>() {
            @Override
            public void onSuccess(String result) {
                processGetAccessTokenResult(result);
            }

            @Override
            public void onError(int code, String message) {
                LogUtils.w(TAG, "onError: ====" + message + "===" + code);
                Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(IOException e) {
                Log.w(TAG, "onFailure: 登录失败");
                Toast.makeText(mainActivity, "登录失败", Toast.LENGTH_SHORT).show();
                MessageDialog.build()
                        .setTheme(DialogX.THEME.LIGHT)
                        .setTitle("提示")
                        .setMessage("网络连接失败！")
                        .setOkButton("重新登录")
                        .setOkButton((dialog, v) -> {
                            Utils.Login(mainActivity, MyApplication.mApi);
                            return false;
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    /**
     * The payload must carry access_token, openid and unionid; if any is missing, getString
     * throws, the error is logged and wechatAuth is never called.
     */
    private void processGetAccessTokenResult(String result) {
        if (validateSuccess(result)) {
            Log.w(TAG, "processGetAccessTokenResult: 用户信息获取成功");
            //获取成功
            try {
                JSONObject obj = new JSONObject(result);
                String accessToken = obj.getString("access_token");
                String openId = obj.getString("openid");
                String unionid = obj.getString("unionid");

                HashMap<String, Object> hashMap = HttpUtils.getHashMap();
                hashMap.put("loginType", "wechat");
                hashMap.put("accessToken", accessToken);
                hashMap.put("unionid", unionid);
                hashMap.put("openId", openId);
                Utils.loginFactory.wechatAuth(hashMap);
            } catch (JSONException e) {
                LogUtils.w(TAG, "processGetAccessTokenResult: 获取授权口令失败" + e);
            }

        } else {
            Toast.makeText(mainActivity, "登录失败", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 验证返回数据是否成功
     */
    private boolean validateSuccess(String data) {
        // && binds tighter than ||, so this is true when errmsg is "ok" or when neither errcode
        // nor errmsg appears. A body holding only access_token passes, while one with errcode
        // 40029 and a non-ok errmsg fails.
        return data.contains("\"errmsg\":\"ok\"")
                || !data.contains("errcode") && !data.contains("errmsg");
    }

    /**
     * Sends an asynchronous GET. A non-2xx status reports its code and message through onError, a
     * 2xx body is read on the OkHttp thread and passed to onSuccess, and a transport or body-read
     * failure goes to onFailure. With a null callback the request still runs and its outcome is
     * ignored.
     */
    public void httpRequest(String url, final ApiCallback<String> callback) {
        Log.w(TAG, "httpRequest: ====start");
        Request request = new Request.Builder().url(url).get().build();
        mHttpClient.newCall(request).enqueue(new org.cocos2dx.okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    mCallbackHandler.post(() -> callback.onFailure(e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (callback != null) {
                    if (!response.isSuccessful()) {
                        response.close();
                        mCallbackHandler.post(() -> callback.onError(response.code(), response.message()));
                    } else {
                        try {
                            // The body is read to a String here, before posting, because string()
                            // does blocking I/O that should stay off the main thread.
                            String body = response.body().string();
                            mCallbackHandler.post(() -> callback.onSuccess(body));
                        } catch (IOException e) {
                            mCallbackHandler.post(() -> callback.onFailure(e));
                        }
                    }
                }
            }
        });
    }

    /**
     * Exactly one method is called per request, always on the main looper.
     */
    public interface ApiCallback<T> {

        void onSuccess(T result);

        void onError(int code, String errMsg);

        void onFailure(IOException ex);
    }

    /**
     * Reports payment results as cmd 3 with state 0 or 1; paySelect shares cmd 3 but uses state 2.
     */
    public void isPaySuccess(boolean isSuc) {
        mainActivity.runOnGLThread(() -> {
            try {
                JSONObject successObj = new JSONObject();
                successObj.put("cmd", 3);
                successObj.put("state", 0);

                JSONObject failObj = new JSONObject();
                failObj.put("cmd", 3);
                failObj.put("state", 1);
                String js = "sdkToCocos(\"" + (isSuc ? successObj : failObj).toString().replace("\"", "\\\"") + "\")";
                Cocos2dxJavascriptJavaBridge.evalString(js);
            } catch (JSONException e) {
                LogUtils.w(TAG, "Android to cocos isPaySuccess fail" + e);
            }
        });
    }

    public void network(boolean isSuc) {
        // The null check lets this run before setGLSurfaceView or init without throwing; in that
        // case nothing reaches JS.
        if (mainActivity != null) {
            mainActivity.runOnGLThread(() -> {
                try {
                    JSONObject successObj = new JSONObject();
                    successObj.put("cmd", 10);
                    successObj.put("state", 0);

                    JSONObject failObj = new JSONObject();
                    failObj.put("cmd", 10);
                    failObj.put("state", 1);
                    String js = "sdkToCocos(\"" + (isSuc ? successObj : failObj).toString().replace("\"", "\\\"") + "\")";
                    Cocos2dxJavascriptJavaBridge.evalString(js);
                } catch (JSONException e) {
                    LogUtils.w(TAG, "Android get net style fail" + e);
                }
            });
        }
    }

    public void sendToken(String token) {
        // Only a non-empty token is persisted, but an empty one is still sent to JS.
        if (token.length() > 0) {
            SdCard.putString(mainActivity, "token", token);
        }
        // Refreshed before queuing because the lambda reads the versionCode field when it runs on
        // the GL thread.
        getVersion();
        mainActivity.runOnGLThread(() -> {
            try {
                JSONObject obj = new JSONObject();
                obj.put("cmd", 1);
                obj.put("cUid", token);
                // The ids below are sent as strings, while the LoginFactory params elsewhere use
                // the same values as integers.
                obj.put("versionCode", versionCode);
                obj.put("game_id", "1");
                obj.put("sdk", "52");
                obj.put("platform", "2");
                Log.w(TAG, "run: send token");
                String js = "sdkToCocos(\"" + obj.toString().replace("\"", "\\\"") + "\")";
                Cocos2dxJavascriptJavaBridge.evalString(js);
            } catch (JSONException e) {
                LogUtils.w(TAG, "android to cocos send token error" + e);
            }
        });
    }

    /**
     * Reads this app's own versionCode from PackageManager and stores it in the field rather than
     * returning it.
     */
    private void getVersion() {
        PackageManager manager = mainActivity.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(mainActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.w(TAG, "Android getVersion fail" + e);
        }
        versionCode = info.versionCode;
        Log.w(TAG, "getVersion: versionCode=======" + versionCode);
    }

    public void paySelect() {
        mainActivity.runOnGLThread(() -> {
            try {
                JSONObject obj = new JSONObject();
                obj.put("cmd", 3);
                obj.put("state", 2);
                String js = "sdkToCocos(\"" + obj.toString().replace("\"", "\\\"") + "\")";
                Cocos2dxJavascriptJavaBridge.evalString(js);
            } catch (JSONException e) {
                LogUtils.w(TAG, "Android to cocos paySelect fail" + e);
            }
        });
    }

    /**
     * Sends cmd 15 with state 0, the signal that follows the player agreeing in the cmd 17 dialog.
     */
    public void switchAccount() {
        mainActivity.runOnGLThread(() -> {
            try {
                JSONObject obj = new JSONObject();
                obj.put("cmd", 15);
                obj.put("state", 0);
                String js = "sdkToCocos(\"" + obj.toString().replace("\"", "\\\"") + "\")";
                Cocos2dxJavascriptJavaBridge.evalString(js);
            } catch (JSONException e) {
                LogUtils.w(TAG, "Android to cocos paySelect fail" + e);
            }
        });
    }

    /**
     * Signs in again with the account and password stored by an earlier account login; AccountAuth
     * delivers its result to sendToken, which saves any non-empty token and forwards it to JS.
     */
    public void phoneLogin() {
        LoginFactory loginFactory = new LoginFactory(mainActivity);
        loginFactory.setActivity(mainActivity);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("game_id", 1);
        hashMap.put("sdk", 52);
        hashMap.put("platform", 2);
        loginFactory.setParams("https://api.game.example/p68", hashMap);
        loginFactory.setActivity(mainActivity);

        HashMap<String, Object> loginMap = HttpUtils.getHashMap();
        loginMap.put("loginType", "account");
        loginMap.put("account", SdCard.getString(mainActivity, "account"));
        loginMap.put("password", SdCard.getString(mainActivity, "passWord"));
        AccountAuth.auth(mainActivity, loginMap, null, this::sendToken);
    }
}
