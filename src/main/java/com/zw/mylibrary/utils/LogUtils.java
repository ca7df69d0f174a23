/*
 * Debug-only logging: every level writes through Log.d under the global tag followed by the
 * caller's tag. Nothing is written once init marks the build as release.
 */
package com.zw.mylibrary.utils;

import android.util.Log;

public class LogUtils {

    public static boolean sIsRelease = false;
    public static String sTAG = "LogUtil";


    /**
     * Call once at startup: after init("App", false), w("http", m) logs m under the tag
     * "[App]http"; after init("App", true), every method stays silent.
     */
    public static void init(String tag, boolean isRelease) {
        sTAG = tag;
        sIsRelease = isRelease;
    }

    public static void d(String TAG, String msg) {
        if (sIsRelease != true) {
            Log.d("[" + sTAG + "]" + TAG, msg);
        }
    }


    public static void v(String TAG, String msg) {
        if (sIsRelease != true) {
            Log.d("[" + sTAG + "]" + TAG, msg);
        }
    }

    public static void i(String TAG, String msg) {
        if (sIsRelease != true) {
            Log.d("[" + sTAG + "]" + TAG, msg);
        }
    }

    public static void w(String TAG, String msg) {
        if (sIsRelease != true) {
            Log.d("[" + sTAG + "]" + TAG, msg);
        }
    }


    public static void e(String TAG, String msg) {
        if (sIsRelease != true) {
            Log.d("[" + sTAG + "]" + TAG, msg);
        }
    }
}
