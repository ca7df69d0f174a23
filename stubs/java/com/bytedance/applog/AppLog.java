/*
 * Stand-in for ByteDance AppLog analytics (com.bytedance.applog, not served by any registry): sends
 * nothing; logs what it is given (tag "AppLog").
 */
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

public class AppLog {
    private static final String TAG = "AppLog";

    public static void setEncryptAndCompress(boolean enable) {
        Log.i(TAG, "setEncryptAndCompress " + enable);
    }

    public static void init(Context context, InitConfig config) {
        Log.i(TAG, "init " + context.getPackageName() + " " + config);
    }
}
