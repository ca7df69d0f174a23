/*
 * Robolectric tests that drive the login, registration and password-reset dialogs through cmd 1 on
 * SDKWrapper. They check results both on screen and against the backend through Support.post. The
 * helpers chain together: loginDialog starts a game and sends cmd 1 with no saved login,
 * accountLogin ticks the privacy box and takes the account route, and fill types values then waits
 * out the input debounce. The activity field is set only by loginDialog, so a test that reads
 * saved data must go through it first. Names and phones are unique per run, so server state from
 * earlier runs cannot collide.
 */
package com.zw.xiyou;

import android.app.Dialog;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zw.mylibrary.model.PhoneRegisterView;
import com.zw.mylibrary.utils.UtilsBox;

import org.cocos2dx.javascript.SDKWrapper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static com.zw.xiyou.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9-12: account login, account register, phone register, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private MainActivity activity;

    /** Game start, cmd 1 without a saved login: the login dialog; privacy ticked, the account route. */
    private Dialog accountLogin() {
        // The privacy box is ticked before the account icon is tapped. shown then waits for the
        // account dialog, which is recognised by its select_icon view.
        Dialog login = loginDialog();
        ((CheckBox) login.findViewById(R.id.pri_state)).setChecked(true);
        tap(login, R.id.account_image);
        return shown(R.id.select_icon);
    }

    private Dialog loginDialog() {
        activity = game();
        SDKWrapper.getInstance().call(1, "");
        return shown(R.id.account_image);
    }

    /** Types pairs of (view id, text), then lets the 300 ms debounce pass. */
    private static void fill(Dialog d, Object... idText) {
        // The arguments alternate view id and text. An odd count fails on the last id, and a
        // non-Integer id throws ClassCastException.
        for (int i = 0; i < idText.length; i += 2) {
            type(d, (Integer) idText[i], (String) idText[i + 1]);
        }
        // 350 ms leaves 50 ms of margin past the 300 ms debounce, so input-driven state such as
        // the register button's clickability is current before the next assert.
        settle(350);
    }

    private static void toastIs(String text) {
        waitUntil("toast " + text, () -> text.equals(toast()));
    }

    /**
     * Returns the backend's result code for an account-type login. 0 means accepted, and a stale
     * password returns 213, as the reset test shows.
     */
    private static int authCode(String account, String password) throws Exception {
        return post("auth", new JSONObject().put("loginType", "account").put("account", account)
                .put("password", password).toString()).getInt("code");
    }

    private static int loginsTold() {
        // Counts every cmd 1 message sent to the game so far. A second silent login shows up as a
        // count of 2.
        return (int) told().stream().filter(o -> o.optInt("cmd") == 1).count();
    }

    private static boolean bgIs(View v, int drawable) {
        // Compares the resource id the view's background was inflated from.
        return shadowOf(v.getBackground()).getCreatedFromResId() == drawable;
    }

    @Test
    public void accountLoginOffersSavedAccountsAndLogsIn() throws Exception {
        String name = uniq("acc");
        String token = account(name, "pw123456");
        // Records real-name data for the account's token first, and requires code 0, so the later
        // login is not held back by that step.
        assertEquals(0, post("lyn/idCard", new JSONObject().put("cuid", token).put("id_card", ADULT_ID)
                .put("name", "张三").toString()).getInt("code"));
        // Seeds the saved list with three names, the test account last, so the dropdown adapter
        // has 3 entries with the account at index 2.
        com.zw.mylibrary.utils.SdCard.setList(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList("other1", "other2", name)));
        Dialog d = accountLogin();
        AutoCompleteTextView field = d.findViewById(R.id.account_id_text);
        assertEquals(3, field.getAdapter().getCount());
        assertEquals(name, field.getAdapter().getItem(2));

        tap(d, R.id.select_icon);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        settle(0);
        ListView list = popup.getContentView().findViewById(R.id.listView);
        assertEquals(3, list.getChildCount());
        // Deleting row 0 removes "other1" from both the stored list and the popup, leaving 2 rows.
        list.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        settle(0);
        assertEquals(Arrays.asList("other2", name), UtilsBox.getAccountList(activity));
        assertEquals(2, list.getChildCount());
        // Tapping the remaining second row, which is the test account, fills the field and closes
        // the popup.
        list.getChildAt(1).performClick();
        assertFalse(popup.isShowing());
        assertEquals(name, field.getText().toString());

        EditText password = d.findViewById(R.id.password_text);
        View show = d.findViewById(R.id.show_password);
        fill(d, R.id.password_text, "secret");
        tap(d, R.id.show_password);
        // A null transformation means the password shows as plain text. A second tap restores the
        // masking and the hide icon.
        assertNull(password.getTransformationMethod());
        assertTrue(bgIs(show, R.drawable.showpassword));
        tap(d, R.id.show_password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertTrue(bgIs(show, R.drawable.hide_password));
        tap(d, R.id.clean_password);
        assertEquals("", password.getText().toString());

        fill(d, R.id.password_text, "pw123456");
        tap(d, R.id.login_btn);
        waitUntil("token to the game", () -> told(1) != null);
        assertEquals(token, told(1).getString("cUid"));
        assertFalse(d.isShowing());
        // A successful login saves the account and password. The list stays the same because the
        // name is already in it.
        assertTrue(SdCard.getBoolean(activity, "isAccountLogin"));
        assertEquals(name, SdCard.getString(activity, "account"));
        assertEquals("pw123456", SdCard.getString(activity, "passWord"));
        assertEquals(Arrays.asList("other2", name), UtilsBox.getAccountList(activity));

        // With a saved login, a second cmd 1 logs in silently. No new dialog appears, so dialog()
        // is still the old one.
        SDKWrapper.getInstance().call(1, "");
        waitUntil("silent login", () -> loginsTold() == 2);
        assertEquals(token, told(1).getString("cUid"));
        assertSame(d, dialog());
    }

    @Test
    public void accountLoginChecksInputAndWrongPassword() throws Exception {
        String name = uniq("abcdefghijklmn");
        account(name, "right1");
        Dialog d = accountLogin();
        ShadowToast.reset();
        // Submitting with both fields empty shows no toast at all.
        tap(d, R.id.login_btn);
        settle(0);
        assertNull(toast());
        // The cases cover an account of 1 or 21 characters, an underscore in the account or the
        // password, and a password of 5 or 21 characters. Each is refused locally with the same
        // format message.
        String[][] bad = {{"a", "abc123"}, {"abcdefghijklmnopqrstu", "abc123"}, {"user_1", "abc123"},
                {name, "abc_123"}, {name, "abc12"}, {name, "abcdefghij0123456789x"}};
        for (String[] c : bad) {
            ShadowToast.reset();
            fill(d, R.id.account_id_text, c[0], R.id.password_text, c[1]);
            tap(d, R.id.login_btn);
            assertEquals(c[0] + "/" + c[1], "账号或密码格式错误！", toast());
        }
        // "pass!w" passes the local format check but the server refuses it. The dialog stays open,
        // nothing is saved, and no token reaches the game.
        fill(d, R.id.account_id_text, name, R.id.password_text, "pass!w");
        tap(d, R.id.login_btn);
        toastIs("账号或密码错误");
        assertTrue(d.isShowing());
        assertFalse(SdCard.getBoolean(activity, "isAccountLogin"));
        assertNull(told(1));
    }

    @Test
    public void accountRegisterCreatesAccountAndReturnsToLogin() throws Exception {
        tap(accountLogin(), R.id.no_accountId_text);
        Dialog r = shown(R.id.password_again_text);
        String name = uniq("reg");
        // The confirm field is filled first to show that field order does not matter. A password
        // containing a space is accepted both locally and by the server.
        fill(r, R.id.password_again_text, "abc 123", R.id.account_id_text, name, R.id.password_text, "abc 123");
        assertTrue(r.findViewById(R.id.register_btn).isClickable());
        tap(r, R.id.register_btn);
        shown(R.id.account_image);
        toastIs("注册成功！");
        assertFalse(r.isShowing());
        assertTrue(UtilsBox.getAccountList(activity).contains(name));
        assertEquals(0, authCode(name, "abc 123"));
    }

    @Test
    public void accountRegisterChecksLengthAndMatch() {
        tap(accountLogin(), R.id.no_accountId_text);
        Dialog r = shown(R.id.password_again_text);
        View button = r.findViewById(R.id.register_btn);
        // "ab" and "abcdef" meet the length rules, so the button is clickable, but the
        // confirmation differs and triggers the mismatch toast.
        fill(r, R.id.account_id_text, "ab", R.id.password_text, "abcdef", R.id.password_again_text, "abcdeg");
        assertTrue(button.isClickable());
        tap(r, R.id.register_btn);
        assertEquals("两次输入密码不一致，请检查！", toast());
        // A 1-character account or a 5-character password makes the button unclickable. A tap
        // still produces the format toast.
        String[][] bad = {{"a", "abcdef"}, {"ab", "abcde"}};
        for (String[] c : bad) {
            ShadowToast.reset();
            fill(r, R.id.account_id_text, c[0], R.id.password_text, c[1], R.id.password_again_text, c[1]);
            assertFalse(button.isClickable());
            tap(r, R.id.register_btn);
            assertEquals(c[0] + "/" + c[1], "输入格式不正确，请检查！", toast());
        }
        // Clearing the password leaves it empty yet shows the mismatch message, so the match check
        // runs before the length check.
        tap(r, R.id.clean_password);
        tap(r, R.id.register_btn);
        assertEquals("两次输入密码不一致，请检查！", toast());
        assertTrue(r.isShowing());
    }

    @Test
    public void phoneRegisterNeedsPrivacyAndCreatesAccount() throws Exception {
        loginDialog().dismiss();
        // The phone register view is opened directly with no-op callbacks after the login dialog
        // is dismissed.
        new PhoneRegisterView(activity).showPhoneRegisterView(() -> { }, t -> { }, MyApplication.mApi);
        Dialog p = shown(R.id.register_btn);
        String phone = newPhone();
        fill(p, R.id.phone_num, phone);
        tap(p, R.id.get_code_btn);
        // Fetches the code the backend issued for the register type and this phone.
        String code = smsCode("register", phone);
        toastIs("发送成功");
        fill(p, R.id.phone_code, code, R.id.password, "abc123");
        // With privacy unticked, registering is refused with a toast and the dialog stays open.
        tap(p, R.id.register_btn);
        assertEquals("请勾选隐私政策", toast());
        assertTrue(p.isShowing());
        ((CheckBox) p.findViewById(R.id.pri_state)).setChecked(true);
        tap(p, R.id.register_btn);
        shown(R.id.account_image);
        toastIs("注册成功！");
        assertEquals(0, authCode(phone, "abc123"));
    }

    @Test
    public void forgotPasswordResetsByPhoneCode() throws Exception {
        String phone = newPhone();
        // Creates the phone account through the backend with the old password before the reset
        // flow runs.
        post("lyn/verifyCode", new JSONObject().put("type", "register").put("phone", phone).toString());
        assertEquals(0, post("lyn/register", new JSONObject().put("type", "phone").put("phone", phone)
                .put("verifyCode", smsCode("register", phone)).put("password", "old123").toString())
                .getInt("code"));
        tap(accountLogin(), R.id.forget_password_btn);
        Dialog f = shown(R.id.phone_code);
        fill(f, R.id.phone_num, phone);
        tap(f, R.id.get_code_btn);
        String code = smsCode("forget", phone);
        toastIs("发送成功");
        fill(f, R.id.password, "new123", R.id.phone_code, code);
        assertTrue(f.findViewById(R.id.forget_password_btn).isClickable());
        tap(f, R.id.forget_password_btn);
        shown(R.id.select_icon);
        toastIs("修改成功");
        assertFalse(f.isShowing());
        assertEquals(0, authCode(phone, "new123"));
        // After the reset, the old password is refused with code 213.
        assertEquals(213, authCode(phone, "old123"));
    }
}
