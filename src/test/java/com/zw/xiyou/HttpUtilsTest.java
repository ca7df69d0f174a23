/*
 * Exercises HttpUtils.HttpPostRequest against the account/info endpoint and reads each outcome
 * through its HttpListener callbacks. It covers three request cases: a signed request with the
 * token header, the same request without the header, and an empty map that fails before any
 * request. It also forces a connection failure by pointing the HTTPS proxy at a closed local port,
 * which must bring up the retry dialog whose button repeats the request. A separate test clears
 * ToastUtils' cached toast so that the toast shown from a request thread is the first one created.
 */
package com.zw.xiyou;

import com.zw.mylibrary.utils.HttpListener;
import com.zw.mylibrary.utils.HttpUtils;
import com.zw.mylibrary.utils.ToastUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import static com.zw.xiyou.Support.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    /**
     * Endpoint for every request here: with the token header it answers code 0 and the account
     * name, and without the header it answers code 401.
     */
    private static final String INFO = "https://p68-uc.service.example/p68/uc/user/account/info";

    /** Job 24: signed body with the token header when asked; the server checks that header. */
    @Test
    public void signedRequestCarriesTokenHeaderWhenAsked() throws Exception {
        String name = uniq("hu");
        Map<String, Object> map = new HashMap<>();
        map.put("token", account(name, "pass123"));
        JSONObject ok = new JSONObject(send(true, map, true));
        assertEquals(0, ok.getInt("code"));
        assertEquals(name, ok.getJSONObject("data").getString("account"));
        // Without needToken the listener still gets onSuccess, because the reply arrives, but the
        // body carries code 401 since the server checks the header.
        assertEquals(401, new JSONObject(send(false, map, true)).getInt("code"));
        // An empty map never reaches the server; onFail gets this fixed text, so success is
        // expected false.
        assertEquals("map is null !!!", send(true, new HashMap<>(), false));
    }

    /** Job 24: a network failure fails the call and shows DialogX's retry dialog, whose button retries. */
    @Test
    public void networkFailureShowsRetryDialog() throws Exception {
        MainActivity game = game();
        Map<String, Object> map = new HashMap<>();
        map.put("token", account(uniq("hn"), "pass123"));
        int port;
        // Port 0 asks for any free port, and closing the socket at once leaves nothing listening
        // there, so a connection through the proxy is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String[] result = new String[2];
        HttpListener listener = new HttpListener() {
            @Override
            public void onSuccess(String res) {
                result[0] = res;
            }

            @Override
            public void onFail(String err) {
                result[1] = err;
            }
        };
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(port));
        // The proxy properties are cleared in finally so that later tests connect directly,
        // whether or not the failure arrives in time.
        try {
            HttpUtils.HttpPostRequest(true, INFO, map, listener);
            waitUntil("the failure", () -> result[1] != null);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertEquals("网络异常,msg:-1", result[1]);
        assertNull(result[0]);
        // The retry click comes after the proxy is cleared, which is why the retried request
        // reaches the server and returns code 0.
        waitUntil("the retry dialog", () -> findText(game.getWindow().getDecorView(), "网络连接失败！") != null);
        findText(game.getWindow().getDecorView(), "重新连接").performClick();
        waitUntil("the retried request", () -> result[0] != null);
        assertEquals(0, new JSONObject(result[0]).getInt("code"));
    }

    /** A toast from a request thread (the first in the process) shows, and the thread goes on to end. */
    @Test
    public void toastFromRequestThreadShowsAndThreadEnds() throws Exception {
        // Setting the static toast field to null makes the next show build a new toast on the
        // request thread rather than reuse one from an earlier test.
        Field cached = ToastUtils.class.getDeclaredField("toast");
        cached.setAccessible(true);
        cached.set(null, null);
        Thread request = new Thread(() -> ToastUtils.show(RuntimeEnvironment.getApplication(), "绑定成功"));
        request.start();
        // join waits at most 5 s; a thread still alive after that means show blocked the request
        // thread instead of returning.
        request.join(5000);
        assertFalse(request.isAlive());
        settle(0);
        assertEquals("绑定成功", toast());
    }

    /** Sends map to account/info and answers what the listener got (the reply, or the failure text). */
    private static String send(boolean needToken, Map<String, Object> map, boolean success) {
        // One-slot arrays let the anonymous listener write results back, since it can only capture
        // effectively final locals; ok[0] records which callback ran.
        String[] got = new String[1];
        boolean[] ok = new boolean[1];
        HttpUtils.HttpPostRequest(needToken, INFO, map, new HttpListener() {
            @Override
            public void onSuccess(String res) {
                ok[0] = true;
                got[0] = res;
            }

            @Override
            public void onFail(String err) {
                got[0] = err;
            }
        });
        waitUntil("the reply", () -> got[0] != null);
        // The reply text is the assertion message, so a wrong success flag reports the body or the
        // failure text that came back.
        assertEquals(got[0], success, ok[0]);
        return got[0];
    }
}
