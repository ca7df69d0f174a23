/*
 * Wraps one private SharedPreferences file with typed put and get helpers, plus a saved list of
 * account strings. When a key is missing, the getters return false, 0, an empty string or 0. The
 * scalar setters use commit, which writes synchronously on the calling thread. setList uses apply,
 * which updates memory at once and writes to disk in the background.
 */
package com.zw.mylibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SdCard {
    /**
     * Every method uses this one file, so keys from all callers share one namespace.
     */
    private static final String name = "lyn_game";

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences shared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key) {
        SharedPreferences shared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return shared.getBoolean(key, false);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences shared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getInt(Context context, String key) {
        SharedPreferences shared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return shared.getInt(key, 0);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences shared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(Context context, String key) {
        SharedPreferences shared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return shared.getString(key, "");
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences shared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getLong(Context context, String key) {
        SharedPreferences shared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return shared.getLong(key, 0);
    }

    /**
     * Stores the list as one comma-joined string under a fixed key, so entries must not contain
     * commas: "a,b" saved alone reads back as two entries. An empty list stores an empty string.
     */
    public static void setList(Context context, List<String> list) {
        SharedPreferences shared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("accountList", TextUtils.join(",", list));
        editor.apply();
    }

    public static List<String> getList(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        String accounts = prefs.getString("accountList", "");
        // An empty stored string must become an empty list, because "".split(",") would give one
        // empty entry.
        if (!accounts.isEmpty()) {
            return new ArrayList<>(Arrays.asList(accounts.split(",")));
        } else {
            return new ArrayList<>();
        }
    }
}
