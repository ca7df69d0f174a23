/*
 * Exercises each numbered script command through SDKWrapper.call. Results are checked through
 * Support.told, the log, the clipboard or started intents. js sends a command and waits 10 ms so
 * posted work runs. count and logs tally messages and log lines, showing that a command produced
 * exactly one effect. The class also covers the wiring done in MainActivity.onCreate and the
 * WeChat pay callback activity. It swaps MyApplication.mApi for a fake and restores it in finally,
 * so later tests see the real handle.
 */
package com.zw.xiyou;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.lzf.easyfloat.EasyFloat;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zw.xiyou.wxapi.WXPayEntryActivity;

import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static com.zw.xiyou.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The game script's commands through SDKWrapper.call, and the game start that wires them. */
@RunWith(RobolectricTestRunner.class)
public class GameCommandTest {
    /**
     * Holds all seven keys GamePayView reads, so parsing succeeds and the fields can be checked in
     * order.
     */
    private static final String ORDER = "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\","
            + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}";

    private static void js(int cmd, String data) {
        SDKWrapper.getInstance().call(cmd, data);
        settle(10);
    }

    private static int count(int cmd) {
        int n = 0;
        for (JSONObject o : told()) {
            // optInt gives 0 for a missing cmd, so such entries are counted only when asking for
            // cmd 0.
            n += o.optInt("cmd") == cmd ? 1 : 0;
        }
        return n;
    }

    private static long logs(String tag, String text) {
        // Matching the tag by suffix also catches prefixed tags.
        return ShadowLog.getLogs().stream().filter(l -> l.tag.endsWith(tag) && l.msg.contains(text)).count();
    }

    @Test
    public void gameStartWiresSdkWrapperAndForwardsLifecycle() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        SDKWrapper w = SDKWrapper.getInstance();
        assertSame(a, w.getContext());
        assertTrue(w.getGameView().getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        // Startup must log no internal Cocos error, and so must the whole lifecycle below.
        assertEquals(0, logs("SDKWrapper", "Cocos内部错误"));
        c.pause().stop().restart().start().resume().newIntent(new Intent());
        a.onActivityResult(1, 0, null);
        a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
        // recreate builds a new activity, and the wrapper's context must follow it, which shows
        // onCreate registers again.
        c.recreate();
        assertNotSame(a, c.get());
        assertSame(c.get(), w.getContext());
        c.get().onBackPressed();
        // Back-press finishes the activity after the wrapper has been told.
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertEquals(0, logs("SDKWrapper", "Cocos内部错误"));
    }

    @Test
    public void rewardAdTellsRewardOnlyWhenAdSdkStarted() {
        MainActivity a = game();
        // After an init with no app id, cmd 2 yields state 1. After a full init it yields state 0.
        // Each call sends exactly one message, 2 in total.
        TTAdSdk.init(a.getApplicationContext(), new TTAdConfig.Builder().build());
        js(2, "");
        assertEquals(1, told(2).optInt("state", -1));
        TTAdSdk.init(a.getApplicationContext(), new TTAdConfig.Builder().appId("YOUR_TTAD_APP_ID")
                .useMediation(true).supportMultiProcess(true).build());
        js(2, "");
        assertEquals(0, told(2).optInt("state", -1));
        assertEquals(2, count(2));
    }

    @Test
    public void payChoiceSendsWechatRequestAndResultsReachGame() throws Exception {
        game();
        js(3, ORDER);
        AlertDialog d = (AlertDialog) dialog();
        assertEquals("选择支付方式", shadowOf(d).getTitle().toString());
        assertEquals("取消", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Cancel goes through paySelect and reaches the game as cmd 3 state 2.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(10);
        assertEquals(2, told(3).getInt("state"));
        assertFalse(d.isShowing());

        js(3, ORDER);
        // The WeChat item with no client installed toasts and reports state 1 through
        // isPaySuccess(false).
        shadowOf((AlertDialog) dialog()).clickOnItem(0);
        settle(10);
        assertEquals("您还未安装微信客户端！", toast());
        assertEquals(1, told(3).getInt("state"));

        IWXAPI real = MyApplication.mApi;
        try {
            // The fake records sent requests in place of the real WeChat client.
            List<Object> sent = fakeWeChat();
            int before = count(3);
            js(3, ORDER);
            shadowOf((AlertDialog) dialog()).clickOnItem(0);
            settle(10);
            assertEquals(1, sent.size());
            PayReq req = (PayReq) sent.get(0);
            assertEquals("wx1 p1 pre1 Sign=WXPay n1 1700000000 s1", String.join(" ", req.appId, req.partnerId,
                    req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
            // A successful send adds no cmd 3 message. The result waits for the callback activity.
            assertEquals(before, count(3));
            assertTrue(GamePayView.getInstance().wechatPaySel);
        } finally {
            MyApplication.mApi = real;
        }

        // errCode 0 reports state 0 and clears wechatPaySel. -1 and -2 each report state 1 with
        // their own toast.
        payResult(0, "支付成功", 0);
        assertFalse(GamePayView.getInstance().wechatPaySel);
        payResult(-1, "支付错误-1", 1);
        payResult(-2, "支付失败", 1);
    }

    private static void payResult(int errCode, String toast, int state) throws Exception {
        int before = count(3);
        // Each result runs in a freshly created callback activity, which must finish after sending
        // exactly one cmd 3 message.
        WXPayEntryActivity p = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        p.onResp(resp);
        settle(10);
        assertEquals(toast, toast());
        assertEquals(before + 1, count(3));
        assertEquals(state, told(3).getInt("state"));
        assertTrue(p.isFinishing());
    }

    @Test
    public void policyPagesOpenInBrowser() {
        MainActivity a = game();
        // cmd 4 and cmd 5 each start a VIEW intent for a different policy page.
        js(4, "");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://www.studio.example/yszc/xiyou/ysxy.html", i.getDataString());
        js(5, "");
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://www.studio.example/yszc/xiyou/yhxy.html", i.getDataString());
    }

    @Test
    public void copyPutsTextOnClipboard() {
        MainActivity a = game();
        // cmd 7 puts its data on the clipboard unchanged.
        SDKWrapper.getInstance().call(7, "邀请码 ABC123");
        js(4, "");
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        assertEquals("邀请码 ABC123", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void switchLoginClearsSavedLoginAndFloatIcon() throws Exception {
        MainActivity a = game();
        SdCard.putString(a, "token", "t1");
        SdCard.putBoolean(a, "isAccountLogin", true);
        SdCard.putString(a, "account", "u1");
        SdCard.putString(a, "passWord", "p123456");
        js(14, new JSONObject().put("token", "t1").put("userName", "u1").toString());
        assertTrue(EasyFloat.isShow());
        // cmd 9 blanks the saved token, account and password, clears the account-login flag and
        // hides the icon.
        js(9, "");
        assertEquals("", SdCard.getString(a, "token"));
        assertFalse(SdCard.getBoolean(a, "isAccountLogin"));
        assertEquals("", SdCard.getString(a, "account"));
        assertEquals("", SdCard.getString(a, "passWord"));
        assertFalse(EasyFloat.isShow());
    }

    @Test
    public void channelAndPurchaseReports() throws Exception {
        game();
        String name = uniq("ch");
        String body = new JSONObject().put("token", account(name, "abc12345")).toString();
        // Without the hume.channel property, cmd 11 logs only the register report. With it set, a
        // channel report is written and the request body carries aoyu_sub_channel. The property is
        // cleared in finally.
        System.clearProperty("hume.channel");
        js(11, body);
        assertEquals(1, logs("GameReportHelper", "register"));
        String channel = uniq("c");
        try {
            System.setProperty("hume.channel", channel);
            js(11, body);
            waitUntil("channel report", () -> {
                try {
                    return Files.readAllLines(Paths.get(System.getProperty("standin.log")))
                            .contains("CHANNEL " + name + " " + channel);
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            });
        } finally {
            System.clearProperty("hume.channel");
        }
        assertEquals(1, logs("http request body", "aoyu_sub_channel"));
        assertEquals(2, logs("GameReportHelper", "register"));

        // 599 logs no purchase, while 600 logs one with amount=6, so the amount is divided by 100
        // before reporting.
        js(12, "{\"amount\":599,\"productName\":\"礼包\",\"productId\":\"g1\"}");
        assertEquals(0, logs("GameReportHelper", "purchase"));
        js(12, "{\"amount\":600,\"productName\":\"礼包\",\"productId\":\"g1\"}");
        assertEquals(1, logs("GameReportHelper", "purchase"));
        assertEquals(1, logs("GameReportHelper", "name=礼包 id=g1 num=1 channel=wePay currency=¥ success=true amount=6"));
    }

    @Test
    public void minorNoticeCloseSwitchesAccount() {
        game();
        // cmd 17 shows the minor notice. Its yes button switches account (cmd 15 state 0), and its
        // other button exits with status 0.
        js(17, "");
        Dialog d = dialog();
        assertTrue(((android.widget.TextView) d.findViewById(R.id.pri_alert_dialog_message)).getText()
                .toString().startsWith("你当前为未成年账号"));
        assertNull(told(15));
        tap(d, R.id.pri_alert_dialog_yes);
        settle(10);
        assertEquals(0, told(15).optInt("state", -1));
        assertFalse(d.isShowing());

        js(17, "");
        assertEquals(0, exitStatus(() -> tap(dialog(), R.id.pri_alert_dialog_pri)));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void exitFinishesGameAndEndsProcess() {
        MainActivity a = game();
        // cmd 6 finishes the activity and ends the process with status 0, which exitStatus
        // captures.
        assertEquals(0, exitStatus(() -> js(6, "")));
        assertTrue(a.isFinishing());
    }
}
