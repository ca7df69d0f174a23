/*
 * Tests the floating account icon shown by cmd 14 and the separate overlay service, driving both
 * with synthetic MotionEvents. openWindow logs in with a saved token and shows the icon. It checks
 * the icon starts at the left edge at mid-height, dims to half alpha after about two seconds and
 * switches to its left-edge image, then taps it to open the account window. Account security steps
 * rebuild the window each time, so the helpers wait for a new dialog instead of reusing old
 * references. Switching account reports cmd 15 with state 0 and hides the icon.
 */
package com.zw.xiyou;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lzf.easyfloat.EasyFloat;
import com.zw.mylibrary.model.FloatWindow;

import org.cocos2dx.javascript.SDKWrapper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static com.zw.xiyou.Support.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    /** Job 14: cmd 14 shows the icon at the left edge; it dims; a tap opens the account window; switch. */
    @Test
    public void floatIconOpensAccountWindowAndSwitches() throws Exception {
        MainActivity game = game();
        String name = uniq("fw");
        // The token comes from a real account, so the window shows that account's name and binding
        // state.
        Dialog window = openWindow(game, name, account(name, "pass123"));
        assertEquals("当前账号：" + name, text(window, R.id.bind_account));
        assertEquals("未绑定手机", text(window, R.id.bind_state));
        tap(window, R.id.switch_account);
        settle(0);
        // Switching tells the game cmd 15 state 0, removes the icon and closes the window.
        assertEquals(0, told(15).getInt("state"));
        assertFalse(EasyFloat.isShow());
        assertFalse(window.isShowing());
    }

    /** Job 15: bind a phone, unbind it (mode from the phone on record), change the password. */
    @Test
    public void accountSecurityBindsUnbindsAndChangesPassword() throws Exception {
        MainActivity game = game();
        String name = uniq("fs");
        String phone = newPhone();
        Dialog window = openWindow(game, name, account(name, "pass123"));
        Dialog bind = openSafe(window, R.id.bind_phone);
        assertEquals("绑定手机", text(bind, R.id.bind_state));
        // A 5-digit number is refused locally before any code is requested.
        type(bind, R.id.phone_num, "12345");
        tap(bind, R.id.get_code_btn);
        assertEquals("请输入正确的手机号码！", toast());
        window = bindStep(bind, phone, "binding", "绑定成功");
        assertEquals("已绑定手机", text(window, R.id.bind_state));

        bind = openSafe(window, R.id.bind_phone);
        // The second open finds a phone on record, so the same entry opens in unbind mode.
        assertEquals(game.getString(R.string.unbind_phone), text(bind, R.id.bind_state));
        window = bindStep(bind, phone, "unbind", "解绑成功");
        assertEquals("未绑定手机", text(window, R.id.bind_state));

        Dialog pw = openSafe(window, R.id.update_password);
        tap(pw, R.id.password_btn);
        assertEquals("两次密码输入不一致", toast());
        type(pw, R.id.password_code, "wrong12");
        type(pw, R.id.new_password, "newpass1");
        type(pw, R.id.new_password_ag, "newpass1");
        tap(pw, R.id.password_btn);
        // A wrong original password is refused by the server and the dialog stays open.
        waitUntil("the refusal", () -> "原密码错误".equals(toast()));
        assertTrue(pw.isShowing());
        type(pw, R.id.password_code, "pass123");
        type(pw, R.id.new_password, "newpass1");
        type(pw, R.id.new_password_ag, "newpass2");
        tap(pw, R.id.password_btn);
        assertEquals("两次密码输入不一致", toast());
        // No switch has happened yet, because every attempt so far was refused.
        assertNull(told(15));
        type(pw, R.id.new_password_ag, "newpass1");
        tap(pw, R.id.password_btn);
        // A successful change triggers the account switch (cmd 15), shows the toast, closes the
        // dialog and hides the icon. The new password then authenticates.
        waitUntil("the switch after the change", () -> told(15) != null);
        assertEquals("修改成功", toast());
        assertFalse(pw.isShowing());
        assertFalse(EasyFloat.isShow());
        assertEquals(0, post("auth", new JSONObject().put("loginType", "account").put("account", name)
                .put("password", "newpass1").toString()).getInt("code"));
    }

    /** Jobs 14-15 rules: no account info falls back to userName and keeps security shut; right-edge icon. */
    @Test
    public void unknownAccountAndRightEdgeIcon() throws Exception {
        MainActivity game = game();
        // The backend does not know this token, so the window falls back to userName. The security
        // entry only toasts and opens no dialog.
        Dialog window = openWindow(game, "nobody", uniq("nosuchtoken"));
        assertEquals("当前账号：nobody", text(window, R.id.bind_account));
        tap(window, R.id.account_security);
        assertEquals("功能未开放！", toast());
        assertSame(window, dialog());
        View icon = EasyFloat.getFloatView();
        long t = SystemClock.uptimeMillis();
        // A press restores full alpha and the default image.
        touch(icon, t, t, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(1f, icon.getAlpha(), 0f);
        assertEquals(View.VISIBLE, icon.findViewById(R.id.floating_icon_default).getVisibility());
        int screen = game.getResources().getDisplayMetrics().widthPixels;
        // Moving to the screen width and releasing leaves the icon at the right. After 2 s it dims
        // and shows only its right-edge image.
        touch(icon, t, t + 300, MotionEvent.ACTION_MOVE, screen, 10);
        touch(icon, t, t + 400, MotionEvent.ACTION_UP, screen, 10);
        settle(2000);
        assertEquals(0.5f, icon.getAlpha(), 0f);
        assertEquals(View.VISIBLE, icon.findViewById(R.id.floating_icon_right).getVisibility());
        assertEquals(View.GONE, icon.findViewById(R.id.floating_icon_left).getVisibility());
    }

    /** Job 23: the overlay service's icon follows a drag and snaps to the nearer side edge. */
    @Test
    public void overlayIconDragsAndSnapsToNearerEdge() {
        // Creating the service adds exactly one view to the WindowManager.
        ServiceController<FloatWindow> service = Robolectric.buildService(FloatWindow.class).create();
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertEquals(1, views.size());
        View icon = views.get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
        int screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        View handle = icon.findViewById(R.id.floating_icon_default);
        // The middle of the screen decides which edge a released icon snaps to.
        int mid = screen / 2;

        // The icon starts at x 0, so an unreleased move of mid-20 leaves params.x at mid-20 with
        // no snapping.
        drag(handle, mid - 20, false);
        assertEquals(mid - 20, params.x);
        // Releasing without moving at mid-20, left of the middle, snaps to 0. The 600 ms wait lets
        // the snap finish.
        drag(handle, 0, true);
        settle(600);
        assertEquals(0, params.x);

        // From 0, a move to mid+20 is right of the middle, so the release snaps to the screen
        // width minus the icon width.
        drag(handle, mid + 20, true);
        settle(600);
        assertEquals(screen - icon.getWidth(), params.x);

        service.destroy();
        // Destroying the service removes its view.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().isEmpty());
    }

    /** Presses the handle at its window position, moves it by dx and optionally releases. */
    private static void drag(View handle, int dx, boolean release) {
        // Reads the window params from the root view so the press starts at the icon's current
        // window position. The +5 keeps it inside the icon.
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) handle.getRootView().getLayoutParams();
        long t = SystemClock.uptimeMillis();
        float x = p.x + 5;
        float y = p.y + 5;
        touch(handle, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(handle, t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y);
        if (release) {
            touch(handle, t, t + 200, MotionEvent.ACTION_UP, x + dx, y);
        }
    }

    private static void touch(View v, long down, long at, int action, float x, float y) {
        // metaState is 0. The event is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Logs in with a saved token (cmd 1), sends cmd 14, checks the icon, taps it and answers the window. */
    private static Dialog openWindow(MainActivity game, String name, String token) throws Exception {
        // The saved token makes cmd 1 log in silently, so no login dialog gets in the way.
        SdCard.putString(game, "token", token);
        SDKWrapper.getInstance().call(1, "");
        settle(0);
        SDKWrapper.getInstance().call(14, new JSONObject().put("token", token).put("userName", name).toString());
        settle(0);
        View icon = EasyFloat.getFloatView();
        assertNotNull(icon);
        // The icon starts at translation x 0 and y at half the screen height.
        assertEquals(0f, icon.getTranslationX(), 0f);
        assertEquals(game.getResources().getDisplayMetrics().heightPixels / 2, icon.getTranslationY(), 0f);
        assertEquals(1f, icon.getAlpha(), 0f);
        settle(2000);
        assertEquals(0.5f, icon.getAlpha(), 0f);
        assertEquals(View.VISIBLE, icon.findViewById(R.id.floating_icon_left).getVisibility());
        assertEquals(View.GONE, icon.findViewById(R.id.floating_icon_default).getVisibility());
        long t = SystemClock.uptimeMillis();
        touch(icon, t, t, MotionEvent.ACTION_DOWN, 10, 10);
        // A 2 px move within 50 ms counts as a tap rather than a drag.
        touch(icon, t, t + 50, MotionEvent.ACTION_UP, 12, 12);
        return next(R.id.bind_account);
    }

    /** Opens account security from the float window and taps one of its entries. */
    private static Dialog openSafe(Dialog window, int entry) {
        tap(window, R.id.account_security);
        Dialog safe = dialog();
        tap(safe, entry);
        // Ensures the entry actually opened a new dialog before returning it.
        assertNotSame(safe, dialog());
        return dialog();
    }

    /** Types the phone, requests the code of this type, types it, submits; answers the rebuilt window. */
    private static Dialog bindStep(Dialog bind, String phone, String codeType, String done) {
        type(bind, R.id.phone_num, phone);
        tap(bind, R.id.get_code_btn);
        type(bind, R.id.phone_code, smsCode(codeType, phone));
        tap(bind, R.id.bind_button);
        Dialog window = next(R.id.bind_account);
        assertEquals(done, toast());
        assertFalse(bind.isShowing());
        return window;
    }

    /** Waits for a new shown dialog holding this view. */
    private static Dialog next(int id) {
        Dialog before = dialog();
        // The new dialog must differ from the previous one, be showing and contain the view,
        // because the rebuilt window arrives asynchronously.
        waitUntil("a dialog with " + id, () -> dialog() != null && dialog() != before
                && dialog().isShowing() && dialog().findViewById(id) != null);
        return dialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
