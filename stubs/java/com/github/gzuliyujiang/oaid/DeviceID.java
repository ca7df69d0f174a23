/*
 * Stand-in for Android_CN_OAID's DeviceID (com.github.gzuliyujiang.oaid, not served by any
 * registry): the device's ANDROID_ID from the system settings.
 */
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.provider.Settings;

public class DeviceID {
    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
