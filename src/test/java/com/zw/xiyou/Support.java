package com.zw.xiyou;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zw.mylibrary.utils.HttpUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps for the tests: drive the looper, read what the game was told, reach the stand-in server. */
public final class Support {
    public static final String ADULT_ID = "110105199003071239";
    public static final String MINOR_ID = "110105201503071235";
    /**
     * Unseeded and shared, so uniq and newPhone give different values on each run.
     */
    private static final Random RANDOM = new Random();

    private Support() {
    }

    /** Runs the main looper's clock forward. */
    public static void settle(long millis) {
        // idleFor runs every task due within the window, moving the main looper's clock forward by
        // exactly that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper and the HTTP threads run until the condition holds (20 s at most). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time; the looper's clock is never advanced
        // here, so delayed main-thread tasks do not become due while waiting.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs what is due now, so callbacks that HTTP threads posted since the last pass are
            // handled before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which is what ends the loop on timeout.
                fail("timed out waiting for " + what);
            }
            try {
                // The short sleep gives background threads time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than ignored.
                throw new AssertionError(e);
            }
        }
    }

    public static MainActivity game() {
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Every message the game script received through evalString, as JSON. */
    public static List<JSONObject> told() {
        List<JSONObject> list = new ArrayList<>();
        // Each entry is one evalString call.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            String s = item.msg;
            // Keeps what lies between the first and last double quote and unescapes \" to a quote,
            // so a message of the form f("{\"cmd\":3}") gives {"cmd":3}. A message with fewer than
            // two quotes makes substring throw, and that exception is not wrapped by the catch
            // below.
            s = s.substring(s.indexOf('"') + 1, s.lastIndexOf('"')).replace("\\\"", "\"");
            try {
                list.add(new JSONObject(s));
            } catch (Exception e) {
                // A text that is not a JSON object fails the test with the raw message attached.
                throw new AssertionError(item.msg, e);
            }
        }
        return list;
    }

    /** The last message to the game with this cmd, or null. */
    public static JSONObject told(int cmd) {
        // Later messages overwrite earlier ones, so the last match wins; the result is null when
        // none match.
        JSONObject last = null;
        for (JSONObject o : told()) {
            // optInt gives 0 when cmd is absent or not a number, so told(0) also matches such
            // messages.
            if (o.optInt("cmd") == cmd) {
                last = o;
            }
        }
        return last;
    }

    public static String toast() {
        // Null if no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    public static Dialog dialog() {
        // Null if no dialog was shown; the dialog may already be dismissed, which shows() checks.
        return ShadowDialog.getLatestDialog();
    }

    /** Whether the latest dialog is shown and holds the view with this id. */
    public static boolean shows(int id) {
        Dialog d = dialog();
        return d != null && d.isShowing() && d.findViewById(id) != null;
    }

    /** Waits until the latest dialog is shown and holds the view with this id; answers that dialog. */
    public static Dialog shown(int id) {
        waitUntil("a dialog with view " + id, () -> shows(id));
        return dialog();
    }

    /** Swaps in a WeChat that is installed (MyApplication.mApi) and answers what is sent to it. */
    public static List<Object> fakeWeChat() {
        // The list is live: sends made after this call still land in it.
        List<Object> sent = new ArrayList<>();
        MyApplication.mApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (p, m, args) -> {
                    // Only sendReq is recorded, with its single request argument.
                    if (m.getName().equals("sendReq")) {
                        sent.add(args[0]);
                    }
                    Class<?> r = m.getReturnType();
                    // Boolean methods answer true, except handleIntent, which answers false; int
                    // methods answer 0; object and void methods get null.
                    return r == boolean.class ? (Object) !m.getName().equals("handleIntent") : r == int.class ? 0 : null;
                });
        return sent;
    }

    /**
     * Sets the text directly, so no key events or IME steps happen.
     */
    public static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    public static void tap(Dialog dialog, int id) {
        // The click listener runs at once, but anything it posts waits until the looper is idled.
        dialog.findViewById(id).performClick();
    }

    /** The shown view whose text is exactly this (DialogX buttons, list items), or null. */
    public static TextView findText(View root, String text) {
        // contentEquals compares characters only, so styled text still matches; isShown also
        // requires the view and all its ancestors to be visible and attached.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                && root.isShown()) {
            return (TextView) root;
        }
        // Depth-first in child order, so the first match found is returned.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the step with System.exit turned into an exception; answers the status the step exited with. */
    public static int exitStatus(Runnable step) {
        // A local exception type carries the exit status back out of checkExit.
        class Exit extends SecurityException {
            final int status;

            Exit(int status) {
                this.status = status;
            }
        }
        // checkExit throws instead of letting the JVM stop; checkPermission is left empty so every
        // other check, including clearing the manager in finally, is allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            step.run();
        } catch (RuntimeException e) {
            // The Exit may arrive wrapped by code between the step and System.exit, so the cause
            // chain is walked.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof Exit) {
                    return ((Exit) t).status;
                }
            }
            // Any other failure is rethrown unchanged.
            throw e;
        } finally {
            // Runs on every path, including the return above, so later tests run without the
            // manager.
            System.setSecurityManager(null);
        }
        // Reached only when the step returns without calling System.exit.
        throw new AssertionError("System.exit was not called");
    }

    public static String uniq(String prefix) {
        // 100000 plus 0..899999 always gives six digits; for example, uniq("u") might give
        // "u482913".
        return prefix + (100000 + RANDOM.nextInt(900000));
    }

    public static String newPhone() {
        // "139" followed by eight digits (10000000..99999999) gives an 11-digit number.
        return "139" + (10000000 + RANDOM.nextInt(90000000));
    }

    /** The last SMS code the stand-in server issued for this type and phone (its log stands in for the SMS). */
    public static String smsCode(String type, String target) {
        // A one-element array so the lambda can store the code it finds.
        String[] code = {null};
        waitUntil("SMS " + type + " " + target, () -> {
            try {
                // The whole file named by the system property standin.log is reread on every poll,
                // and the property must be set. A missing file is an IOException, so it fails at
                // once instead of waiting.
                for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.log")))) {
                    String prefix = "SMS " + type + " " + target + " ";
                    int at = line.indexOf(prefix);
                    if (at >= 0) {
                        // Takes the rest of the line after the prefix; for type t and phone p, a
                        // line ending "SMS t p 123456" gives "123456". A later matching line
                        // replaces an earlier one.
                        code[0] = line.substring(at + prefix.length()).trim();
                    }
                }
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            return code[0] != null;
        });
        return code[0];
    }

    /** Test set-up only: a signed POST straight to the stand-in user centre, answering its reply. */
    public static JSONObject post(String path, String json) {
        try {
            // The same millisecond time goes into the time header and into the signed text.
            long time = System.currentTimeMillis();
            HttpURLConnection conn = (HttpURLConnection) new URL(
                    "https://p68-uc.gameserver.example/p68/uc/user/" + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The signature is HttpUtils.getMD5 over the body text with the decimal time appended.
            conn.setRequestProperty("sign", HttpUtils.getMD5(json + time));
            conn.setRequestProperty("time", Long.toString(time));
            // optString gives "" when the body has no token; a body that is not a JSON object
            // throws here and ends up as the AssertionError below.
            conn.setRequestProperty("token", new JSONObject(json).optString("token"));
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection throws on an error status, so a rejected request also fails with
            // the path in the message.
            try (InputStream in = conn.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(path, e);
        }
    }

    /** Registers an account on the stand-in server and answers its login token (cuid). */
    public static String account(String name, String password) throws Exception {
        // The register reply is not checked; only the auth reply decides the result.
        post("lyn/register", new JSONObject().put("type", "account").put("account", name)
                .put("password", password).toString());
        // getJSONObject and getString throw a JSONException when data or cuid is missing, which is
        // why the method declares throws Exception.
        return post("auth", new JSONObject().put("loginType", "account").put("account", name)
                .put("password", password).toString()).getJSONObject("data").getString("cuid");
    }
}
