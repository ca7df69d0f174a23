/*
 * Stand-in for EasyFloat's callbacks (com.lzf.easyfloat, not served by any registry): what a
 * registerCallback block sets; here only the touch callback, handed every touch on the float.
 */
package com.lzf.easyfloat;

import android.view.MotionEvent;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class FloatCallbacks {

    public static class Builder {
        Function2<View, MotionEvent, Unit> touchEvent;

        public void touchEvent(Function2<View, MotionEvent, Unit> action) {
            touchEvent = action;
        }
    }
}
