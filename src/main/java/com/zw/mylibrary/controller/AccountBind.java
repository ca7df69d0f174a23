/*
 * Sends account binding and unbinding requests and reports the outcome. Each method posts the
 * caller's map to its endpoint. On code 0 it shows a toast, closes the dialog and calls BindState
 * so the caller can react. Code 1002 repeats the same request with identical arguments; other
 * codes toast a fixed failure text and log the server msg. Both pass true as the first
 * HttpPostRequest argument, where the auth, register and forget-password calls pass false.
 */
package com.zw.mylibrary.controller;

import android.app.Activity;
import android.app.Dialog;

import com.zw.mylibrary.model.BindState;
import com.zw.mylibrary.utils.HttpListener;
import com.zw.mylibrary.utils.HttpUtils;
import com.zw.mylibrary.utils.LogUtils;
import com.zw.mylibrary.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBind {

    private static final String bindUrl = HttpUtils.getUrl()+"/uc/user/account/binding";
    private static final String unbindUrl = HttpUtils.getUrl()+"/uc/user/account/unbind";
    public static void bind(Activity activity, HashMap<String, Object> map, Dialog dialog, BindState bindState){
        HttpUtils.HttpPostRequest(true, bindUrl, map, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    switch (code){
                        case 0:
                            ToastUtils.show(activity,"绑定成功");
                            // The dialog is closed before bindState is called, so the callback
                            // runs with the binding dialog already dismissed.
                            dialog.dismiss();
                            bindState.bindState();
                            break;
                        case 1002:
                            // Repeats the bind with the same map and callbacks; no count of
                            // repeats is kept.
                            bind(activity,map,dialog,bindState);
                            break;
                        default:
                            // Every code other than 0 and 1002 gets the same phone-already-bound
                            // text; the server msg goes only to the log.
                            ToastUtils.show(activity,"绑定失败，该手机号已绑定其他账号");
                            LogUtils.w("AccountBind fail",jsonObject.getString("msg"));
                            break;
                    }
                } catch (JSONException e) {
                    // A body that cannot be parsed is only logged; the dialog stays open and
                    // bindState is not called.
                    LogUtils.w("AccountBind fail",e.toString());
                }
            }

            @Override
            public void onFail(String result) {
                LogUtils.w("AccountBind fail",result);
            }
        });
    }
    /**
     * Mirrors bind against the unbind endpoint. Its only different log tag is the one used for
     * unexpected codes.
     */
    public static void unbind(Activity activity, HashMap<String, Object> map, Dialog dialog, BindState bindState){
        HttpUtils.HttpPostRequest(true, unbindUrl, map, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    switch (code){
                        case 0:
                            ToastUtils.show(activity,"解绑成功");
                            dialog.dismiss();
                            bindState.bindState();
                            break;
                        case 1002:
                            // Repeats the unbind with identical arguments.
                            unbind(activity,map,dialog,bindState);
                            break;
                        default:
                            ToastUtils.show(activity,"解绑失败");
                            LogUtils.w("AccountUnBind fail",jsonObject.getString("msg"));
                            break;
                    }
                } catch (JSONException e) {
                    LogUtils.w("AccountBind fail",e.toString());
                }
            }

            @Override
            public void onFail(String result) {
                LogUtils.w("AccountBind fail",result);
            }
        });
    }
}
