/*
 * Shows a dialog that the back key and outside taps cannot dismiss, then sizes its window as a
 * fraction of the screen size read through UtilsBox. One overload fixes the width at 95% of the
 * screen and lets the content set the height; the other takes fractions for both.
 */
package com.zw.mylibrary.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.Objects;

public class DialogShowUtils {

    public static void DialogShow(Activity activity, Dialog dialog) {
        dialog.setCancelable(false);
        dialog.show();
        WindowManager.LayoutParams layoutParams = Objects.requireNonNull(dialog.getWindow()).getAttributes();
        // On a 1080-pixel-wide screen this gives 1026 pixels; the cast truncates any fraction.
        layoutParams.width = (int) (UtilsBox.getPhoneWidth(activity) * 0.95);
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * The height fraction comes before the width fraction: 0.5, 0.9 gives half the screen height
     * and 90% of its width.
     */
    public static void DialogShow(Activity activity, Dialog dialog, double h, double w) {
        dialog.setCancelable(false);
        dialog.show();
        WindowManager.LayoutParams layoutParams = Objects.requireNonNull(dialog.getWindow()).getAttributes();
        layoutParams.width = (int) (UtilsBox.getPhoneWidth(activity) * w);
        layoutParams.height = (int) (UtilsBox.getPhoneHeight(activity) * h);
        dialog.getWindow().setAttributes(layoutParams);
    }
}
