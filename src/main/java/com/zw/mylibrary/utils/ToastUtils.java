/*
 * Shows short toasts through one reused Toast, so a new message replaces the shown text instead of
 * queuing behind it.
 */
package com.zw.mylibrary.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    static Toast toast;
    public static void show(Context context, String s) {
        try {
            if (toast != null) {
                toast.setText(s);
            } else {
                toast = Toast.makeText(context, s, Toast.LENGTH_SHORT);
            }
            toast.show();
        }catch (Exception e) {
            // If showing fails, for example when called from a thread without a Looper, a fresh
            // toast is posted to the main thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, s, Toast.LENGTH_SHORT).show());
        }
    }
}
