/*
 * Callback pair that HttpUtils calls with response text or an error message.
 */
package com.zw.mylibrary.utils;

public interface HttpListener {
    void onSuccess(String res);

    void onFail(String errMsg);
}
