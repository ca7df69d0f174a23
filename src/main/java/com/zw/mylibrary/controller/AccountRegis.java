/*
 * Registers a new account. The Android ID is added to the map and the map is posted to the
 * register endpoint. On success the registered account name or phone number is saved and the login
 * view is reopened so the user can sign in. The response is handled on a new thread, with the
 * login view posted back through runOnUiThread. Code 1002 repeats the whole registration.
 */
package com.zw.mylibrary.controller;

import android.app.Activity;
import android.app.Dialog;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zw.mylibrary.model.BtnClickLisListener;
import com.zw.mylibrary.model.GetUserIdListener;
import com.zw.mylibrary.model.LoginView;
import com.zw.mylibrary.utils.HttpListener;
import com.zw.mylibrary.utils.HttpUtils;
import com.zw.mylibrary.utils.LogUtils;
import com.zw.mylibrary.utils.ToastUtils;
import com.zw.mylibrary.utils.UtilsBox;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRegis {
    private static final String registerUrl = HttpUtils.getUrl()+"/uc/user/lyn/register";
    private static final String TAG = "AccountRegis";
    public static void register(Activity activity, HashMap<String, Object> map, Dialog dialog, BtnClickLisListener lisListener, GetUserIdListener getUserIdListener, IWXAPI mApi){
        // The key here is android, where auth uses android_id. The map is changed in place, and a
        // repeated call puts the key again.
        map.put("android",DeviceID.getAndroidID(activity.getApplicationContext()));
        HttpUtils.HttpPostRequest(false, registerUrl, map, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                // The response is parsed on a new thread; dialog.dismiss and the toasts are called
                // from that thread, while the login view is posted to the UI thread.
                new Thread(() -> {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        LogUtils.w(TAG,"regis errCode=="+code);
                        switch (code){
                            case 0:
                                // The type value decides what is saved as the account: the account
                                // field for "account", the phone field for "phone". Any other type
                                // saves nothing but still reopens the login view.
                                if (Objects.equals(map.get("type"), "account")){
                                    UtilsBox.saveAccount(activity, Objects.requireNonNull(map.get("account")).toString());
                                }
                                if (Objects.equals(map.get("type"), "phone")){
                                    UtilsBox.saveAccount(activity, Objects.requireNonNull(map.get("phone")).toString());
                                }
                                dialog.dismiss();
                                activity.runOnUiThread(() -> new LoginView(activity).showLoginView(lisListener, getUserIdListener, mApi));
                                ToastUtils.show(activity,"注册成功！");
                                break;
                            case 1002:
                                // Repeats the registration with the same map, dialog and
                                // listeners.
                                register(activity,map,dialog,lisListener,getUserIdListener,mApi);
                                break;
                            default:
                                ToastUtils.show(activity,msg);
                                break;
                        }
                    } catch (JSONException e) {
                        // A malformed response is rethrown as an unchecked exception on this new
                        // thread and is not caught in this class.
                        throw new RuntimeException(e);
                    }
                }).start();
            }

            @Override
            public void onFail(String result) {
                // The raw failure is logged, while the user sees only a fixed failure text.
                LogUtils.w(TAG,"regis fail"+result);
                ToastUtils.show(activity,"注册失败！");
            }
        });
    }
}
