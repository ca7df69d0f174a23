/*
 * Stand-in for the Cocos2d-x engine's Java-to-JavaScript bridge (not served by any registry): there
 * is no script engine here, so each script handed to the game is logged at INFO under the tag
 * "Cocos2dxJavascriptJavaBridge", where a run can read what the game was told.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    private static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static int evalString(String value) {
        Log.i(TAG, value);
        return 0;
    }
}
