/*
 * Stand-in for the CSJ ad SDK's entry point (com.bytedance.sdk.openadsdk, not served by any
 * registry): no network. init keeps the config; start succeeds once init has run with an app id and
 * fails otherwise. Callbacks are posted on the main looper.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class TTAdSdk {
    private static final String TAG = "TTAdSdk";
    static final int ERROR_NOT_INIT = 4000;
    private static TTAdConfig config;

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
        Log.i(TAG, "init " + context.getPackageName() + " appId=" + (adConfig == null ? null : adConfig.appId));
    }

    public static void start(final Callback callback) {
        final boolean ok = isInitSuccess();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) {
                callback.success();
            } else {
                callback.fail(ERROR_NOT_INIT, "TTAdSdk not initialised");
            }
        });
    }

    static boolean isInitSuccess() {
        return config != null && !TextUtils.isEmpty(config.appId);
    }

    public static TTAdNative createAdNative() {
        return new TTAdNative();
    }
}
