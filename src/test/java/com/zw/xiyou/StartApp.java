/*
 * Drives the app's first screen in Robolectric. It builds SplashActivity through setup and takes
 * its consent dialog as the latest dialog Robolectric recorded. It prints the dialog's message and
 * two labels and taps agree. It then pumps the looper and HTTP threads until the splash finishes,
 * and prints the short class name of the activity the splash started next.
 */
package com.zw.xiyou;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The start (build/start.sh): launches SplashActivity in Robolectric and prints what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog consent = Support.dialog();
        System.out.println("== " + splash.getClass().getSimpleName() + " shows the consent dialog ==");
        for (int id : new int[]{R.id.pri_alert_dialog_message, R.id.pri_alert_dialog_yes, R.id.pri_alert_dialog_pri}) {
            System.out.println(((TextView) consent.findViewById(id)).getText());
        }
        Support.tap(consent, R.id.pri_alert_dialog_yes);
        // waitUntil fails the run after 20 s if the splash never finishes, so
        // getNextStartedActivity below is only reached once the splash has moved on.
        Support.waitUntil("the update check", splash::isFinishing);
        System.out.println("== agreed; update check done; next screen: "
                + shadowOf(splash).getNextStartedActivity().getComponent().getShortClassName() + " ==");
    }
}
