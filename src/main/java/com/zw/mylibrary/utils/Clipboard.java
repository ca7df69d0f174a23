/*
 * Puts the given text on the system clipboard as a plain-text clip, replacing the clip that was
 * there.
 */
package com.zw.mylibrary.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class Clipboard {

    /*复制到剪切板*/
    public static void ClipboardUtil(Activity activity, String text) {
        // 获取剪贴板管理器
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // 设置文本对象到剪贴板
        ClipData clipData = ClipData.newPlainText("label", text);
        // The "label" string is only the clip's description; pasting reads the text.
        clipboard.setPrimaryClip(clipData);
    }
}
