/*
 * Runs the login chain against the account service. auth posts the login map with the device's
 * Android ID. On success it saves the credentials of account logins and hands the returned cuid to
 * checkRealName. checkRealName posts the cuid and, by response code, passes the cuid to the
 * GetUserIdListener, schedules a delayed MinorDialog, or builds a real-name dialog whose button
 * calls realNameCenter. realNameCenter submits name and ID number and repeats the same outcome
 * handling. The real-name dialog, its views and the typed text sit in static fields shared by
 * checkRealName's dialog setup and realNameCenter's error paths, and always refer to the most
 * recently built dialog.
 */
package com.zw.mylibrary.controller;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.zw.mylibrary.model.GetUserIdListener;
import com.zw.mylibrary.model.MinorDialog;
import com.zw.mylibrary.utils.HttpListener;
import com.zw.mylibrary.utils.HttpUtils;
import com.zw.mylibrary.utils.LogUtils;
import com.zw.mylibrary.utils.ToastUtils;
import com.zw.mylibrary.utils.UtilsBox;
import com.zw.xiyou.MyApplication;
import com.zw.xiyou.R;
import com.zw.xiyou.SdCard;
import com.zw.xiyou.TermsofServiceListener;
import com.zw.xiyou.Utils;

import java.util.HashMap;
import java.util.Objects;

import org.cocos2dx.javascript.SDKWrapper;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAuth {
    //是否是微信登录
    public static boolean isWechatLogin = false;
    /**
     * Endpoint URLs are built once, when the class is initialized, from HttpUtils.getUrl(), so a
     * base URL that changes after this class loads is not seen here.
     */
    private static final String authUrl = HttpUtils.getUrl()+"/uc/user/auth";
    private static final String checkRealNameUrl = HttpUtils.getUrl()+"/uc/user/lyn/idCard/check";
    private static final String realNameUrl = HttpUtils.getUrl()+"/uc/user/lyn/idCard";
    public static boolean isMinors = false;
    public static boolean isPhoneLogin = false;
    /**
     * Holds the raw data field of the most recent checkRealName or realNameCenter response and is
     * overwritten on every response; optString gives an empty string when the field is absent,
     * which the code 1 branches treat as having no minor info.
     */
    public static String data = "";

    /*
     * 登录授权
     */
    public static void auth(Activity activity, HashMap<String, Object> map, Dialog dialog, GetUserIdListener getUserIdListener){
        // Adds the Android ID to the caller's map in place, so the caller's map is changed, and a
        // repeated call puts the same key again.
        map.put("android_id", DeviceID.getAndroidID(activity.getApplicationContext()));
        // The new thread only posts to runOnUiThread, so HttpPostRequest itself is invoked from
        // the main thread.
        new Thread(() -> activity.runOnUiThread(() ->HttpUtils.HttpPostRequest(false, authUrl, map, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    switch (code){
                        case 0:
                            JSONObject object = new JSONObject(jsonObject.getString("data"));
                            // Credentials are persisted only when loginType equals "account".
                            // requireNonNull throws if account or password is missing, and that
                            // exception leaves onSuccess before checkRealName is reached, since
                            // only JSONException is caught.
                            if (Objects.equals(map.get("loginType"), "account")){
                                UtilsBox.saveAccount(activity,Objects.requireNonNull(map.get("account")).toString());
                                SdCard.putBoolean(activity,"isAccountLogin",true);
                                // The password is written exactly as it appears in the map, next
                                // to the account name.
                                SdCard.putString(activity,"passWord",Objects.requireNonNull(map.get("password")).toString());
                                SdCard.putString(activity,"account",Objects.requireNonNull(map.get("account")).toString());
                            }
                            // The cuid from the data object is the identifier carried through the
                            // real-name check to the listener.
                            String cuid = object.getString("cuid");
                            checkRealName(activity, cuid,dialog,getUserIdListener);
                            break;
                        // If the saved state marks the last login as an account login, this clears
                        // that flag and the stored token, closes the login dialog and restarts
                        // login through Utils.Login. The server msg is toasted in either case.
                        case 213:
                            if (SdCard.getBoolean(activity,"isAccountLogin")){
                                SdCard.putBoolean(activity,"isAccountLogin",false);
                                SdCard.putString(activity,"token","");
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                activity.runOnUiThread(() -> Utils.Login(activity,MyApplication.mApi));
                            }
                            ToastUtils.show(activity,msg);
                            break;
                        case 1002:
                            // Repeats the whole auth call with the same map and callbacks; the
                            // Android ID is put again and no count of repeats is kept.
                            auth(activity,map,dialog,getUserIdListener);
                            break;
                        default:
                            ToastUtils.show(activity,msg);
                    }
                } catch (JSONException e) {
                    // A malformed body, or a missing code, msg, data or cuid key, is only logged;
                    // the user gets no message and the login dialog stays open.
                    LogUtils.w("AccountAuth","auth: "+e);
                }
            }

            @Override
            public void onFail(String result) {
                // A transport failure is only logged, with no toast and no listener call.
                LogUtils.w("AccountAuth","auth: "+result);
            }
        }))).start();
    }

    /*
     * 检测防沉迷
     */
    private static void checkRealName(Activity activity, String uid, Dialog dialog, GetUserIdListener listener){
        // As in auth, the thread only hops back to the UI thread, so the dialog dismissal and the
        // request start run on the main thread.
        new Thread(() -> activity.runOnUiThread(() -> {
            HashMap<String, Object> map = new HashMap<>();
            map.put("cuid",uid);
            // The login dialog is closed before the response arrives, so every outcome of the
            // check, including failure, starts with it gone.
            if (dialog != null) {
                dialog.dismiss();
            }
            HttpUtils.HttpPostRequest(false, checkRealNameUrl, map, new HttpListener() {
                @Override
                public void onSuccess(String result) {
                    try{
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        data = jsonObject.optString("data");
                        switch (code){
                            // Code 0 needs no further checks and hands the cuid straight to the
                            // listener.
                            case 0:
                                listener.getUserId(uid);
                                break;
                            case 1:
                                // Code 1 carries minor info as JSON in data. When data is empty
                                // the cuid is still handed on, so the user gets in without the
                                // timed dialog.
                                if (data != null && data.length()>0){
                                    JSONObject minorInfo = new JSONObject(data);
                                    // Both AllowGame branches call the listener. The flag only
                                    // decides whether the timed MinorDialog is scheduled.
                                    boolean allowGame = minorInfo.getBoolean("AllowGame");
                                    if (allowGame){
                                        //允许游戏，到达限制时间后弹出防沉迷提示
                                        listener.getUserId(uid);
                                        // The delay is the difference of these two values
                                        // multiplied by 1000, so they are read as seconds. For
                                        // example, 5000 and 3200 give 1800 s, a delay of 1,800,000
                                        // ms; a difference of zero or less lets the callback run
                                        // as soon as the main looper reaches it.
                                        long TwentyOnePoint = minorInfo.getLong("TwentyOnePoint");
                                        long CurrentTime = minorInfo.getLong("CurrentTime");
                                        // The Handler is bound to the activity's main looper, so
                                        // the delayed callback runs there whichever thread
                                        // delivered onSuccess.
                                        Handler handler = new Handler(activity.getMainLooper());
                                        // The posted callback starts a thread that only posts back
                                        // to the UI thread to show the MinorDialog. Agreeing
                                        // switches accounts through SDKWrapper. Cancelling
                                        // finishes the activity and ends the process with
                                        // System.exit(0).
                                        handler.postDelayed(() -> new Thread(() -> activity.runOnUiThread(() -> new MinorDialog(activity, new TermsofServiceListener() {
                                                    @Override
                                                    public void onAgree() {
                                                        SDKWrapper.getInstance().switchAccount();
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                        activity.finish();
                                                        System.exit(0);
                                                    }
                                                }).showPrivate())).start(),
                                                (TwentyOnePoint - CurrentTime)*1000);
                                    }else {
                                        listener.getUserId(uid);
                                    }
                                } else {
                                    //获取实名信息，失败
                                    listener.getUserId(uid);
                                }
                                break;
                            // Code 2 builds the real-name form on the UI thread; its button is the
                            // only way forward to realNameCenter.
                            case 2:
                                //需要实名认证
                                activity.runOnUiThread(() -> {
                                    // Each run of this branch replaces the static dialog and view
                                    // references and resets the typed values to null, so a press
                                    // before any typing sees null.
                                    realNameDialog = new Dialog(activity, R.style.native_insert_dialog);
                                    userName = null;
                                    userIdCard = null;
                                    realNameDialog.setContentView(R.layout.realname_layout);
                                    idName = realNameDialog.findViewById(R.id.idCardName);
                                    idCard = realNameDialog.findViewById(R.id.idCardValue);
                                    realNameBtn = realNameDialog.findViewById(R.id.realNameBtn);

                                    // The watchers copy the field text into the static userName
                                    // and userIdCard after every edit; the button reads these
                                    // fields, not the views.
                                    idName.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                            userName = idName.getText().toString();
                                        }
                                    });
                                    idCard.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                            userIdCard = idCard.getText().toString();
                                        }
                                    });
                                    realNameBtn.setOnClickListener(v -> {
                                        // Only the ID number is checked, and only for null or
                                        // fewer than 18 characters: 17 characters are rejected, 18
                                        // or more pass. The name is sent even when null.
                                        if (userIdCard == null || userIdCard.length() < 18){
                                            ToastUtils.show(activity,"输入有误，请检查！");
                                        }else {
                                            // Disabling the button stops repeat submissions while
                                            // a request is pending. realNameCenter turns it back
                                            // on for code 500 or a parse error.
                                            realNameBtn.setEnabled(false);
                                            realNameCenter(activity,uid,userName,userIdCard,realNameDialog, listener);
                                        }
                                    });
                                    // Not cancelable, so back presses and outside touches cannot
                                    // close it. Only realNameCenter's dismiss closes it, on code 0
                                    // or on code 1 with non-empty data.
                                    realNameDialog.setCancelable(false);
                                    realNameDialog.create();
                                    realNameDialog.show();

                                    // Set dialog width to a percentage of the screen width
                                    WindowManager.LayoutParams layoutParams = Objects.requireNonNull(realNameDialog.getWindow()).getAttributes();
                                    // The width is set after show(). 95% of a 1080-pixel screen
                                    // gives 1026 pixels; the int cast truncates, so 1366 pixels
                                    // gives 1297.
                                    layoutParams.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.95); // 设置为屏幕宽度的 95%
                                    realNameDialog.getWindow().setAttributes(layoutParams);
                                });

                                break;
                            case 1002:
                                // Repeats the check with the same arguments; dismissing the
                                // already closed login dialog again is part of that call.
                                checkRealName(activity,uid,dialog,listener);
                                break;
                            // Any other code ends the flow here without calling the listener.
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        // Parse errors are logged only; the listener is not called.
                        LogUtils.w("auth","error");
                    }
                }

                // A failed check request produces no message and no listener call.
                @Override
                public void onFail(String result) {
                }
            });
        })).start();
    }
    /**
     * These fields hold the real-name dialog built in checkRealName. realNameCenter's error paths
     * reach realNameBtn through them to enable it again.
     */
    private static Dialog realNameDialog;
    private static EditText idName;
    private static EditText idCard;
    private static Button realNameBtn;
    private static String userName;
    private static String userIdCard;
    /*
     * 实名认证
     */
    private static void realNameCenter(Activity activity, String uid, String userName, String userIdCard, Dialog dialog, GetUserIdListener listener){
        // Sends the values captured when the button was pressed. The dialog passed in is the
        // real-name dialog, not the login dialog.
        HashMap<String, Object> realNameMap = new HashMap<>();
        realNameMap.put("id_card",userIdCard);
        realNameMap.put("name",userName);
        realNameMap.put("cuid",uid);
        HttpUtils.HttpPostRequest(false, realNameUrl, realNameMap, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    data = jsonObject.optString("data");
                    switch (code){
                        // Code 0 closes the real-name dialog and lets the user in with no timed
                        // dialog.
                        case 0:
                            //成人
                            dialog.dismiss();
                            listener.getUserId(uid);
                            break;
                        case 1:
                            // Same handling as the code 1 branch of checkRealName. Here, though,
                            // the real-name dialog is closed only when data is non-empty; with
                            // empty data the cuid is handed on while the dialog stays shown.
                            if (!data.isEmpty()){
                                dialog.dismiss();
                                JSONObject minorInfo = new JSONObject(data);
                                boolean allowGame = minorInfo.getBoolean("AllowGame");
                                if (allowGame){
                                    //允许游戏，到达限制时间后弹出防沉迷提示
                                    listener.getUserId(uid);
                                    long TwentyOnePoint = minorInfo.getLong("TwentyOnePoint");
                                    long CurrentTime = minorInfo.getLong("CurrentTime");
                                    Handler handler = new Handler(activity.getMainLooper());
                                    handler.postDelayed(() -> new Thread(() -> activity.runOnUiThread(() -> new MinorDialog(activity, new TermsofServiceListener() {
                                                @Override
                                                public void onAgree() {
                                                    SDKWrapper.getInstance().switchAccount();
                                                }

                                                @Override
                                                public void onCancel() {
                                                    activity.finish();
                                                    System.exit(0);
                                                }
                                            }).showPrivate())).start(),
                                            (TwentyOnePoint - CurrentTime)*1000);
                                }else {
                                    listener.getUserId(uid);
                                }
                            } else {
                                //获取实名信息，失败
                                listener.getUserId(uid);
                            }
                            break;
                        // Code 500 re-enables the button on the UI thread so the user can correct
                        // the input and submit again.
                        case 500:
                            activity.runOnUiThread(() -> {
                                realNameBtn.setEnabled(true);
                                ToastUtils.show(activity,"实名认证失败，请重试！");
                            });
                            break;
                        case 1002:
                            // Repeats with the values captured at the click, so edits made since
                            // then are not picked up.
                            realNameCenter(activity,uid,userName,userIdCard,dialog,listener);
                            break;
                        // Any other code leaves the button disabled and the dialog open.
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that cannot be parsed re-enables the button so the form can be
                    // submitted again.
                    activity.runOnUiThread(() -> realNameBtn.setEnabled(true));
                }
            }
            @Override
            public void onFail(String result) {
                // The failure body is parsed for a msg to toast. The button is re-enabled only
                // when that parse fails, not after a successful toast.
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String msg = jsonObject.getString("msg");
                    ToastUtils.show(activity,msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    activity.runOnUiThread(() -> realNameBtn.setEnabled(true));
                }
            }
        });
    }
}
