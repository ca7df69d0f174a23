/*
 * Static helpers that read and write booleans, ints and strings in one private SharedPreferences
 * file. Each put opens the file, writes one key and commits synchronously. Each get returns a
 * fixed default when the key is absent: false, 0 or an empty string. SplashActivity keeps its
 * consent flag here under the key agreement.
 */
package com.zw.xiyou;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 创建  SP参数
 */

public class SdCard {

    /**
     * Every method uses this one file, so all keys share one namespace. Writing a key with one
     * type and reading it with another getter throws a ClassCastException.
     */
    private final static String name="lyn_game";

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        // commit writes on the calling thread, and its success result is not passed back to the
        // caller.
        editor.commit();
    }
    public static boolean getBoolean(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // A missing key reads as false, so on a fresh install SplashActivity treats the user as
        // not having agreed.
        return sp.getBoolean(key, false);
    }




    public static void putInt(Context context, String key, int value) {
        SharedPreferences sharedPre = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPre.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getInt(Context context, String key) {
        SharedPreferences sharedPre = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return sharedPre.getInt(key, 0);
    }


    public static void putString(Context context, String key, String value) {
        SharedPreferences sharedPre = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPre.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(Context context, String key) {
        SharedPreferences sharedPre = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return sharedPre.getString(key, "");
    }
}
