/*
 * Drives login through cmd 1 on SDKWrapper and checks what reaches the game and the screen. The
 * paths covered are saved-token and saved-account login, the login dialog's privacy gate, WeChat
 * and phone login, real-name checks including the delayed minor notice, and a wrong saved
 * password. The save helper writes the four SdCard keys that cmd 1 reads, which chooses between
 * sending the token, a silent account login and the login dialog. Replies to the game are read
 * back through cUid, which returns the cUid of the latest cmd 1 message or null if none was sent.
 * WeChat answers are delivered by building WXEntryActivity and calling onResp, after the
 * fakeWeChat helper has made the WeChat button visible.
 */
package com.zw.xiyou;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zw.mylibrary.utils.MyCountTimer;
import com.zw.xiyou.wxapi.WXEntryActivity;

import org.cocos2dx.javascript.SDKWrapper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.zw.xiyou.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Login (cmd 1), the login dialog, WeChat and phone login, real name and minors. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Toast shown whenever a login route is tapped while the privacy box is unchecked.
     */
    private static final String NO_PRIVACY = "请阅读并同意隐私协议！";
    /**
     * Rebuilt for each test in setUp and used as the context for every SdCard read and write.
     */
    private MainActivity game;

    @Before
    public void setUp() {
        game = game();
    }

    @Test
    public void loginCmdSendsSavedTokenElseLogsInSavedAccountElseShowsDialog() throws Exception {
        String saved = uniq("tok");
        save(saved, false, "", "");
        // A non-empty saved token with isAccountLogin false goes straight to the game as cUid,
        // with no server round trip and no dialog.
        SDKWrapper.getInstance().call(1, "");
        waitUntil("saved token to JS", () -> cUid() != null);
        assertEquals(saved, cUid());
        assertEquals(2, told(1).getInt("versionCode"));
        assertNull(dialog());

        String name = uniq("u");
        String token = account(name, "pass123");
        // Registering an adult ID for the account first lets the silent login finish without the
        // real-name dialog, so no dialog is expected.
        post("lyn/idCard", new JSONObject().put("cuid", token).put("id_card", ADULT_ID).put("name", "张三").toString());
        save("", true, name, "pass123");
        SDKWrapper.getInstance().call(1, "");
        waitUntil("silent account login", () -> token.equals(cUid()));
        assertNull(dialog());
        // The silent account login replaces the empty saved token with the one the server issued.
        assertEquals(token, SdCard.getString(game, "token"));

        // With no token and no saved account, cmd 1 falls back to the login dialog; loginDialog
        // fails if it does not appear.
        save("", false, "", "");
        loginDialog();
    }

    @Test
    public void loginDialogGatesEveryRouteOnPrivacyBox() {
        Dialog d = loginDialog();
        // The WeChat button is hidden here but visible once fakeWeChat has run, so its visibility
        // follows WeChat's presence.
        assertEquals(View.GONE, d.findViewById(R.id.wechat_btn).getVisibility());
        View pri = d.findViewById(R.id.priview);
        for (int id : new int[]{R.id.phone_image, R.id.account_image}) {
            // The animation is cleared before each tap so that the assertion below sees an
            // animation started by this tap, not by the previous one.
            pri.clearAnimation();
            tap(d, id);
            assertEquals(NO_PRIVACY, toast());
            assertNotNull(pri.getAnimation());
            assertSame(d, dialog());
            assertTrue(d.isShowing());
        }
        TextView text = d.findViewById(R.id.pri_text);
        Spanned s = (Spanned) text.getText();
        // The two links cover characters 7 to 11 and 12 to 16, each four characters long. Probing
        // at start + 1 lands inside a span rather than on a shared boundary.
        int[] at = {7, 12};
        String[] pages = {"yhxy.html", "ysxy.html"};
        for (int i = 0; i < 2; i++) {
            ClickableSpan span = s.getSpans(at[i] + 1, at[i] + 1, ClickableSpan.class)[0];
            assertEquals(at[i], s.getSpanStart(span));
            assertEquals(at[i] + 4, s.getSpanEnd(span));
            span.onClick(text);
            WebView web = dialog().findViewById(R.id.priv_web);
            assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(pages[i]));
            // Confirming closes the page dialog, so the next span click opens a fresh one over the
            // login dialog.
            tap(dialog(), R.id.sure);
        }
        agree(d);
        tap(d, R.id.account_image);
        assertFalse(d.isShowing());
        assertTrue(shows(R.id.account_id_text));

        // A new dialog is needed because the account route closed the first one.
        d = loginDialog();
        agree(d);
        tap(d, R.id.phone_image);
        assertFalse(d.isShowing());
        assertTrue(shows(R.id.phone_num));
    }

    @Test
    public void wechatLoginTurnsCodeIntoTokenForGame() throws Exception {
        // fakeWeChat returns the list of requests sent to WeChat, which must stay empty until the
        // box is ticked.
        List<Object> sent = fakeWeChat();
        Dialog d = loginDialog();
        View wx = d.findViewById(R.id.wechat_btn);
        assertEquals(View.VISIBLE, wx.getVisibility());
        wx.performClick();
        assertEquals(NO_PRIVACY, toast());
        assertTrue(sent.isEmpty());
        agree(d);
        wx.performClick();
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);
        assertFalse(d.isShowing());

        String code = uniq("wx");
        // A fresh code is exchanged by the server for an account whose name starts with "wx", and
        // the adult ID completes real name so the token reaches the game.
        answer(BaseResp.ErrCode.ERR_OK, code);
        realName(ADULT_ID);
        waitUntil("token to JS", () -> cUid() != null);
        assertTrue(accountOf(cUid()).startsWith("wx"));
        // A code of 0 confirms that the ID was stored for the WeChat account.
        assertEquals(0, realNameCheck(cUid()));

        // Replaying the same code makes the server refuse it as used, which ends in the failure
        // toast rather than a token.
        answer(BaseResp.ErrCode.ERR_OK, code);
        waitUntil("WeChat's refusal of a used code", () -> "登录失败".equals(toast()));
    }

    @Test
    public void wechatRefusalShowsToastAndLoginDialogAgain() {
        fakeWeChat();
        Dialog d = loginDialog();
        agree(d);
        tap(d, R.id.wechat_btn);
        // Error codes and toasts pair by index. Each refusal replaces the login dialog with a new
        // one, so d is updated for the next round.
        int[] codes = {BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL,
                BaseResp.ErrCode.ERR_SENT_FAILED};
        String[] toasts = {"拒绝授权", "登录取消", "微信登录失败！"};
        for (int i = 0; i < codes.length; i++) {
            answer(codes[i], null);
            assertEquals(toasts[i], toast());
            assertNotSame(d, dialog());
            assertTrue(shows(R.id.pri_state));
            d = dialog();
        }
        // No refusal sends anything to the game.
        assertNull(told(1));
    }

    @Test
    public void phoneLoginSendsCodeCountsDownAndLogsIn() throws Exception {
        Dialog d = phoneDialog();
        String phone = newPhone();
        type(d, R.id.phone_num, phone);
        settle(350);
        tap(d, R.id.get_code_btn);
        Button btn = d.findViewById(R.id.get_code_btn);
        // The button counts down in seconds and stays disabled, and the toast confirms the code
        // was sent.
        waitUntil("countdown", () -> btn.getText().toString().endsWith("秒"));
        assertFalse(btn.isEnabled());
        assertEquals("发送成功", toast());
        String code = smsCode("login", phone);
        // At 118 s the countdown is still running; 2.5 s later, at 120.5 s in all, the button is
        // back to its label and enabled.
        settle(118000);
        assertTrue(btn.getText().toString().endsWith("秒"));
        assertFalse(btn.isEnabled());
        settle(2500);
        assertEquals("获取验证码", btn.getText().toString());
        assertTrue(btn.isEnabled());

        type(d, R.id.phone_code, code);
        settle(350);
        // The login button becomes clickable only once both the phone number and the code are
        // filled in.
        assertTrue(d.findViewById(R.id.login_btn).isClickable());
        tap(d, R.id.login_btn);
        realName(ADULT_ID);
        waitUntil("token to JS", () -> cUid() != null);
        assertFalse(d.isShowing());
        assertEquals(phone, accountOf(cUid()));
        assertEquals(0, realNameCheck(cUid()));
    }

    /** The code button's countdown built from the button alone ends as the one with an activity does. */
    @Test
    public void countdownWithoutActivityEndsEnabled() {
        Button btn = new Button(game);
        new MyCountTimer(btn).start();
        // After 1 s the button is disabled. By 62 s in all the timer has reset the label and
        // re-enabled the button, as the dialog's timer does at 120.5 s.
        settle(1000);
        assertFalse(btn.isEnabled());
        settle(61000);
        assertEquals("获取验证码", btn.getText().toString());
        assertTrue(btn.isEnabled());
    }

    @Test
    public void phoneRuleRejectsBadNumbersBeforeAnyRequest() {
        Dialog d = phoneDialog();
        Button btn = d.findViewById(R.id.get_code_btn);
        // toastOf also checks that exactly one toast was shown, so an empty number gives a single
        // refusal.
        assertEquals("请输入正确的手机号码！", toastOf(() -> tap(d, R.id.get_code_btn)));
        // An eleven-digit number starting with 12 and a ten-digit number are both refused locally;
        // the unchanged label shows that no countdown started.
        for (String bad : new String[]{"12345678901", "1391234567"}) {
            type(d, R.id.phone_num, bad);
            settle(350);
            assertEquals(bad, "请输入正确的手机号码！", toastOf(() -> tap(d, R.id.get_code_btn)));
            assertEquals("获取验证码", btn.getText().toString());
        }
        type(d, R.id.phone_code, "123456");
        settle(350);
        // A code without a valid number leaves login unclickable, and tapping it still gives the
        // combined toast.
        assertFalse(d.findViewById(R.id.login_btn).isClickable());
        assertEquals("请输入正确的手机号码和验证码！", toastOf(() -> tap(d, R.id.login_btn)));
        type(d, R.id.phone_num, "12345678901");
        settle(350);
        assertEquals("请输入正确的手机号码和验证码！", toastOf(() -> tap(d, R.id.login_btn)));
        assertTrue(d.isShowing());

        type(d, R.id.phone_num, newPhone());
        settle(350);
        // The clean button empties the number, so getting a code is refused again.
        tap(d, R.id.clean_account);
        assertEquals("", ((TextView) d.findViewById(R.id.phone_num)).getText().toString());
        assertEquals("请输入正确的手机号码！", toastOf(() -> tap(d, R.id.get_code_btn)));
        // Back closes the phone dialog and returns to the login dialog, which is recognised by its
        // privacy box.
        tap(d, R.id.back_image);
        assertFalse(d.isShowing());
        assertTrue(shows(R.id.pri_state));
    }

    @Test
    public void realNameChecksIdThenMinorGetsTokenAndNoticeAtNinePm() throws Exception {
        String name = uniq("u");
        String token = account(name, "pass123");
        save("", true, name, "pass123");
        SDKWrapper.getInstance().call(1, "");
        // A fourteen-character ID is refused before any request, and the button stays enabled for
        // another try.
        realName("11010519900307");
        Button btn = dialog().findViewById(R.id.realNameBtn);
        assertEquals("输入有误，请检查！", toast());
        assertTrue(btn.isEnabled());
        // An eighteen-character ID reaches the server and is refused; no token goes to the game.
        realName("110105199003071230");
        waitUntil("refusal toast", () -> "实名认证失败，请重试！".equals(toast()));
        assertTrue(btn.isEnabled());
        assertNull(told(1));

        // The real-name dialog is kept so the test can check that it closes once the minor's ID is
        // accepted.
        Dialog real = dialog();
        realName(MINOR_ID);
        waitUntil("token to JS", () -> token.equals(cUid()));
        assertFalse(real.isShowing());
        long delay = minorDelay();
        assertTrue("stand-in clock outside the minors' hour: " + delay, delay > 300);
        // With delay 3600 the clock runs 3500 s and no notice shows. After 200 s more, at 3700 s,
        // 100 s past the point, the notice must appear.
        settle((delay - 100) * 1000);
        assertFalse(shows(R.id.pri_alert_dialog_message));
        settle(200000);
        waitUntil("minor notice", () -> shows(R.id.pri_alert_dialog_message));
        TextView msg = dialog().findViewById(R.id.pri_alert_dialog_message);
        assertTrue(msg.getText().toString().startsWith("你当前为未成年账号"));
    }

    @Test
    public void wrongSavedPasswordClearsSavedLoginAndShowsLoginDialog() throws Exception {
        String name = uniq("u");
        account(name, "right123");
        // The saved account has the wrong password, so the silent login fails, clears
        // isAccountLogin and the token, and shows the login dialog.
        save("old", true, name, "wrong123");
        loginDialog();
        assertFalse(SdCard.getBoolean(game, "isAccountLogin"));
        assertEquals("", SdCard.getString(game, "token"));
        waitUntil("toast", () -> "账号或密码错误".equals(toast()));
        assertNull(told(1));
    }

    /**
     * Writes the four keys cmd 1 reads; an empty token with accountLogin false counts as nothing
     * saved.
     */
    private void save(String token, boolean accountLogin, String account, String password) {
        SdCard.putString(game, "token", token);
        SdCard.putBoolean(game, "isAccountLogin", accountLogin);
        SdCard.putString(game, "account", account);
        SdCard.putString(game, "passWord", password);
    }

    private static String cUid() {
        JSONObject o = told(1);
        return o == null ? null : o.optString("cUid");
    }

    private static Dialog loginDialog() {
        SDKWrapper.getInstance().call(1, "");
        return shown(R.id.pri_state);
    }

    private static void agree(Dialog login) {
        ((CheckBox) login.findViewById(R.id.pri_state)).setChecked(true);
    }

    private static Dialog phoneDialog() {
        Dialog login = loginDialog();
        agree(login);
        tap(login, R.id.phone_image);
        assertTrue(shows(R.id.phone_num));
        return dialog();
    }

    /**
     * Counts toasts around the action, so it fails on no toast or several and returns the newest.
     */
    private static String toastOf(Runnable action) {
        int before = ShadowToast.shownToastCount();
        action.run();
        assertEquals(before + 1, ShadowToast.shownToastCount());
        return toast();
    }

    /**
     * Fills the real-name dialog once it shows and submits it; the name is fixed and only the ID
     * varies.
     */
    private static void realName(String id) {
        Dialog d = shown(R.id.realNameBtn);
        type(d, R.id.idCardName, "张三");
        type(d, R.id.idCardValue, id);
        tap(d, R.id.realNameBtn);
    }

    /** WeChat answers the auth request. */
    private static void answer(int errCode, String code) {
        // Each answer builds a new WXEntryActivity, which must finish after handling the response.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
    }

    private static String accountOf(String token) throws Exception {
        return post("account/info", new JSONObject().put("token", token).toString())
                .getJSONObject("data").getString("account");
    }

    /**
     * Returns the server's code for the account's stored ID; 0 means a check passed.
     */
    private static int realNameCheck(String token) throws Exception {
        return post("lyn/idCard/check", new JSONObject().put("cuid", token).toString()).getInt("code");
    }

    /** TwentyOnePoint - CurrentTime in seconds, from the real-name answer the app received. */
    private static long minorDelay() throws Exception {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains("TwentyOnePoint")) {
                found = item.msg;
            }
        }
        assertNotNull(found);
        JSONObject data = new JSONObject(found.substring(found.indexOf('{'))).getJSONObject("data");
        assertTrue(data.getBoolean("AllowGame"));
        return data.getLong("TwentyOnePoint") - data.getLong("CurrentTime");
    }
}
