/*
 * Resets a password through the forget endpoint with two overloads that post the same map but
 * report differently. The dialog overload closes the forgot-password dialog and reopens the
 * account login dialog on success. The UpdatePas overload only calls back Success or Fail. Both
 * repeat the request on code 1002, toast the server msg for other codes, and rethrow JSON parse
 * errors as RuntimeException.
 */
package com.zw.mylibrary.controller;

import android.app.Activity;
import android.app.Dialog;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zw.mylibrary.model.AccountLoginView;
import com.zw.mylibrary.model.BtnClickLisListener;
import com.zw.mylibrary.model.GetUserIdListener;
import com.zw.mylibrary.model.UpdatePas;
import com.zw.mylibrary.utils.HttpListener;
import com.zw.mylibrary.utils.HttpUtils;
import com.zw.mylibrary.utils.LogUtils;
import com.zw.mylibrary.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public  class ForgetPasswordConn {

    private static final String TAG = "ForgetPassword";
    private static final String URL = HttpUtils.getUrl()+"/uc/user/lyn/forget";

    public static void forgetPassword(Activity activity, HashMap<String, Object> map, Dialog dialog, GetUserIdListener getUserIdListener, BtnClickLisListener lisListener, IWXAPI mApi) {
        HttpUtils.HttpPostRequest(false, URL, map, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    switch (code){
                        case 0:
                            // On success the server msg is toasted rather than a fixed text. The
                            // account login dialog is rebuilt on the UI thread with the same
                            // listeners and API handle passed in here.
                            dialog.dismiss();
                            ToastUtils.show(activity,msg);
                            activity.runOnUiThread(() -> new AccountLoginView(activity,getUserIdListener,lisListener,mApi).showAccountDialog());
                            break;
                        case 1002:
                            // Repeats with identical arguments, so the same reset is posted again.
                            forgetPassword(activity,map,dialog,getUserIdListener,lisListener,mApi);
                            break;
                        default:
                            ToastUtils.show(activity,msg);
                            break;
                    }
                } catch (JSONException e) {
                    // A malformed response is rethrown unchecked from onSuccess and is not caught
                    // in this class.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFail(String result) {
                LogUtils.w(TAG, result);
                // The raw failure string itself is shown as the toast, after being logged.
                ToastUtils.show(activity,result);
            }
        });
    }

    /**
     * The caller keeps control of navigation and learns the outcome only through UpdatePas.
     */
    public static void forgetPassword(Activity activity, HashMap<String, Object> map, UpdatePas updatePas) {
        HttpUtils.HttpPostRequest(false,URL, map, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    switch (code){
                        case 0:
                            // Success is called before the fixed toast. Codes other than 0 and
                            // 1002 call neither Success nor Fail; they only show the server msg.
                            updatePas.Success();
                            ToastUtils.show(activity,"修改成功");
                            break;
                        case 1002:
                            // Repeats with the same map and callback, so Success or Fail fires
                            // once the repeat settles.
                            forgetPassword(activity,map,updatePas);
                            break;
                        default:
                            ToastUtils.show(activity,msg);
                            break;
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFail(String result) {
                LogUtils.w(TAG,result);
                ToastUtils.show(activity,result);
                // Fail is reached only from a transport failure, after the raw result is logged
                // and toasted.
                updatePas.Fail();
            }
        });
    }
}
