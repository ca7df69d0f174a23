/*
 * Drives SplashActivity from launch to the game or to an update. Its paths are the consent dialog
 * and its policy pages, the version check and its network-failure prompt, and the update download
 * with its connectivity notice, retry and signature check. It also covers the storage-permission
 * refusal and exit. updatePrompt stores consent and lowers the installed versionCode so that the
 * server offers an update; downloadPrompt also grants storage and registers free space first.
 * Results are checked against the server's request log, Aria's download entity and the next
 * started activity.
 */
package com.zw.xiyou;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static com.zw.xiyou.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** SplashActivity: consent, update check, update download and install. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Base URL the consent links load, followed by the page name.
     */
    private static final String POLICY = "https://www.developer.example/yszc/xiyou/";
    /**
     * The URL under which Aria records the update download; entities are looked up by it.
     */
    private static final String APK_URL = "https://update.example:8443/p68/client/download/xiyou.apk";
    /**
     * The server's request log, taken from a system property; the APK the server offers sits
     * beside it.
     */
    private static final Path SERVER_LOG = Paths.get(System.getProperty("standin.log"));

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so clicks and broadcasts take effect before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void mainOpens(SplashActivity splash) {
        // Splash finishes once it has started the game, so the next started activity must be
        // MainActivity.
        waitUntil("MainActivity", splash::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    private static long checks() throws Exception {
        // Counts successful version-check POSTs; comparing counts before and after a launch shows
        // how many checks it made.
        return Files.readAllLines(SERVER_LOG).stream()
                .filter(l -> l.startsWith("REQ POST /p68/client/hot_update/check/version 200")).count();
    }

    /** Launches with consent given and a lower versionCode, so the server offers the update. */
    private static SplashActivity updatePrompt() {
        SdCard.putBoolean(app(), "agreement", true);
        // versionCode 1 is below what the server reports, so the check offers an update.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("com.zw.xiyou").setLongVersionCode(1);
        SplashActivity splash = launch();
        View decor = splash.getWindow().getDecorView();
        waitUntil("update prompt", () -> findText(decor, "发现最新版本") != null);
        return splash;
    }

    /** The update prompt, on a device that grants storage and has free space for Aria's check. */
    private static SplashActivity downloadPrompt() {
        // INTERNET is granted at install, storage as a group.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers 1000 free blocks for the external cache dir, where the APK is written, so
        // Aria's space check passes.
        ShadowStatFs.registerStats(app().getExternalCacheDir(), 1000, 1000, 1000);
        return updatePrompt();
    }

    private static void tapPrompt(SplashActivity splash, String button) {
        findText(splash.getWindow().getDecorView(), button).performClick();
        idle();
    }

    @Test
    public void consentOnFirstLaunch() throws Exception {
        SplashActivity first = launch();
        Dialog consent = dialog();
        TextView message = consent.findViewById(R.id.pri_alert_dialog_message);
        Spanned text = (Spanned) message.getText();
        String[] pages = {"yhxy.html", "ysxy.html"};
        // Each link spans eight characters, 110 to 118 and 119 to 127. A query over one character
        // at each start finds exactly one span.
        int[] starts = {110, 119};
        for (int i = 0; i < 2; i++) {
            ClickableSpan[] spans = text.getSpans(starts[i], starts[i] + 1, ClickableSpan.class);
            assertEquals(1, spans.length);
            assertEquals(starts[i] + 8, text.getSpanEnd(spans[0]));
            spans[0].onClick(message);
            Dialog page = dialog();
            assertNotSame(consent, page);
            WebView web = page.findViewById(R.id.priv_web);
            assertEquals(POLICY + pages[i], shadowOf(web).getLastLoadedUrl());
            tap(page, R.id.sure);
            assertFalse(page.isShowing());
            assertTrue(consent.isShowing());
        }
        // Declining closes the dialog and finishes the activity without storing agreement, so the
        // next launch asks again.
        tap(consent, R.id.pri_alert_dialog_pri);
        assertFalse(consent.isShowing());
        assertTrue(first.isFinishing());
        assertFalse(SdCard.getBoolean(app(), "agreement"));

        long before = checks();
        SplashActivity second = launch();
        consent = dialog();
        tap(consent, R.id.pri_alert_dialog_yes);
        assertFalse(consent.isShowing());
        assertTrue(SdCard.getBoolean(app(), "agreement"));
        mainOpens(second);
        // Accepting stores agreement and triggers exactly one version check before the game opens.
        assertEquals(before + 1, checks());

        SplashActivity third = launch();
        // With agreement stored no new dialog is created, so the last one shown is still the
        // accepted consent dialog.
        assertSame(consent, dialog());
        mainOpens(third);
    }

    @Test
    public void updateCheckWithoutUpdateOpensGame() throws Exception {
        SdCard.putBoolean(app(), "agreement", true);
        mainOpens(launch());
        // A normal launch logs under both tags; the check after the network failure below shows
        // the AppLog entries follow a successful check.
        assertFalse(ShadowLog.getLogsForTag("AppLog").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("TTAdSdk").isEmpty());

        ShadowLog.clear();
        // The port is free and then closed, so HTTPS through this proxy is refused; the properties
        // are cleared in finally for later tests.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            System.setProperty("https.proxyPort", Integer.toString(s.getLocalPort()));
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        try {
            SplashActivity splash = launch();
            View decor = splash.getWindow().getDecorView();
            waitUntil("network error", () -> "网络异常，请打开网络后重启游戏！".equals(toast())
                    && findText(decor, "重新连接") != null);
            assertNotNull(findText(decor, "网络连接失败！"));
            assertFalse(splash.isFinishing());
            assertTrue(ShadowLog.getLogsForTag("AppLog").isEmpty());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void updateDownloadsAndChecksSignature() throws Exception {
        SplashActivity splash = downloadPrompt();
        // Confirming the prompt starts the download, since downloadPrompt already granted storage.
        tapPrompt(splash, app().getString(R.string.dialog_ok));
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A disconnected network broadcast brings up the no-network notice, and restoring the
        // saved network info dismisses it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        AlertDialog notice = (AlertDialog) dialog();
        assertTrue(notice.isShowing());
        assertNotNull(findText(notice.getWindow().getDecorView(), "暂无网络连接，请检查！"));
        shadowOf(cm).setActiveNetworkInfo(online);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(notice.isShowing());

        settle(1000);
        Dialog download = dialog();
        assertTrue(download.isShowing());
        View root = download.getWindow().getDecorView();
        assertEquals("更新中，请保持前台更新，不要关闭页面",
                ((TextView) root.findViewWithTag("TextView_1")).getText().toString());
        assertNotNull(root.findViewWithTag("ProgressBar"));
        assertNotNull(root.findViewWithTag("TextView_2"));
        File apk = new File(splash.getExternalCacheDir(), "download/xiyou.apk");
        // The download must complete and then the APK must be gone. Together with no started
        // activity below, this shows the signature check removed the file instead of installing
        // it.
        waitUntil("download, then the signature check", () -> {
            DownloadEntity done = Aria.download(splash).getFirstDownloadEntity(APK_URL);
            return done != null && done.isComplete() && !apk.exists();
        });
        DownloadEntity done = Aria.download(splash).getFirstDownloadEntity(APK_URL);
        assertEquals(apk.getPath(), done.getFilePath());
        // The recorded size must match the file the server served.
        assertEquals(Files.size(SERVER_LOG.resolveSibling("xiyou.apk")), done.getFileSize());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        SplashActivity splash = downloadPrompt();
        Path apk = SERVER_LOG.resolveSibling("xiyou.apk");
        Path aside = SERVER_LOG.resolveSibling("xiyou.apk.aside");
        // With the APK moved away the server cannot serve it and the download fails; it is moved
        // back in finally so the retry and later tests find it.
        Files.move(apk, aside);
        try {
            tapPrompt(splash, app().getString(R.string.dialog_ok));
            settle(1000);
            waitUntil("the retry notice", () -> findText(dialog().getWindow().getDecorView(),
                    "网络异常，请检查后重试！") != null);
        } finally {
            Files.move(aside, apk);
        }
        AlertDialog notice = (AlertDialog) dialog();
        // The positive button starts the download again, which completes now that the file is
        // back.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the retried download", () -> {
            DownloadEntity done = Aria.download(splash).getFirstDownloadEntity(APK_URL);
            return done != null && done.isComplete();
        });
    }

    @Test
    public void updateRefusedPermissionLeadsToSettings() {
        SplashActivity splash = updatePrompt();
        tapPrompt(splash, app().getString(R.string.dialog_ok));
        // Without storage granted, confirming requests permissions under code 1010, and the
        // refusal is fed back under the same code.
        assertEquals(1010, shadowOf(splash).getLastRequestedPermission().requestCode);
        int denied = android.content.pm.PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(1010, new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{denied, denied});
        AlertDialog refusal = (AlertDialog) dialog();
        assertTrue(refusal.isShowing());
        assertNotNull(findText(refusal.getWindow().getDecorView(), "权限申请"));
        // Earlier starts are cleared so the next started activity is the one opened from the
        // refusal dialog.
        shadowOf(splash).clearNextStartedActivities();
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zw.xiyou", settings.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void exitFromUpdatePromptEndsGame() {
        SplashActivity splash = updatePrompt();
        // Exiting from the prompt ends the process with status 0 and finishes the activity.
        assertEquals(0, exitStatus(() -> tapPrompt(splash, "退出游戏")));
        assertTrue(splash.isFinishing());
    }
}
