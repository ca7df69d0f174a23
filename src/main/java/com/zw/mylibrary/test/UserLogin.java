/*
 * Fetches account info for a token by posting it to a fixed endpoint through HttpUtils, which also
 * sends the token as a header, and reports the result through GetUserInfo. The listener gets the
 * response's "data" string on code 0. It gets an empty string on any other code or on malformed
 * JSON. When the request itself fails, the listener is not called and the failure is only logged.
 */
package com.zw.mylibrary.test;

import com.zw.mylibrary.utils.HttpListener;
import com.zw.mylibrary.utils.HttpUtils;
import com.zw.mylibrary.utils.LogUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLogin {


    public static void getUserInfo(String token, GetUserInfo listener) {
        String url = "https://p68-uc.service.example/p68/uc/user/account/info";

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("token", token);

        HttpUtils.HttpPostRequest(true, url, hashMap, new HttpListener() {
            @Override
            public void onSuccess(String res) {
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        listener.userData(jsonObject.getString("data"), token);
                    } else if (code == 1002) {
                        // Code 1002 sends the same request again with the same token and listener.
                        getUserInfo(token, listener);
                    } else {
                        listener.userData("", token);
                    }
                } catch (JSONException e) {
                    LogUtils.w("User Test getUserInfo fail", e.toString());
                    listener.userData("", token);
                }
            }

            @Override
            public void onFail(String errMsg) {
                LogUtils.w("User Test getUserInfo fail", errMsg);
            }
        });
    }

}
