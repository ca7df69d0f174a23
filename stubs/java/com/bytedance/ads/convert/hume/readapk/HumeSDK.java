/*
 * Stand-in for ByteDance Hume's channel reader (com.bytedance.ads.convert.hume, not served by any
 * registry): the real one reads the channel packed into the APK; here a run sets it through the
 * system property "hume.channel". Null when unset.
 */
package com.bytedance.ads.convert.hume.readapk;

import android.content.Context;

public class HumeSDK {
    public static String getChannel(Context context) {
        return System.getProperty("hume.channel");
    }
}
