/*
 * Posts a JSON body built from a map on a new background thread and reports the response text or
 * an error through HttpListener, so callbacks run on that thread, not the UI thread. Each request
 * carries a "time" header with the current milliseconds and a "sign" header with the MD5 hex of
 * the body followed by that time. The class also holds a base URL and a base parameter map that
 * callers set and later read. getHashMap returns a copy, so per-request keys never land in the
 * shared map.
 */
package com.zw.mylibrary.utils;

import com.google.gson.Gson;
import com.kongzue.dialogx.DialogX;
import com.kongzue.dialogx.dialogs.MessageDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HttpUtils {

    public static void HttpPostRequest(final boolean needToken, final String url, final Map<String, Object> map, final HttpListener listener) {
        new Thread(() -> {
            try {
                URL url1 = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(100000);
                // A null or empty map fails before anything is written; openConnection has not
                // connected yet, so nothing reaches the network.
                if (map == null || map.isEmpty()) {
                    listener.onFail("map is null !!!");
                    return;
                }
                long currentTimeMillis = new Date().getTime();
                String json = new Gson().toJson(map).replace("\n", "");
                LogUtils.w("http request body", json + "==url==" + url);
                // The signed text is the body with the time appended: body {"a":1} at time 5000
                // signs {"a":1}5000.
                conn.setRequestProperty("sign", getMD5(json + currentTimeMillis));
                conn.setRequestProperty("time", Long.toString(currentTimeMillis));
                // With needToken set, the map's "token" entry is also sent as a header, so that
                // entry must be a String.
                if (needToken)
                    conn.setRequestProperty("token", (String) map.get("token"));
                // 只记录请求头名称，避免把 token 写进日志
                LogUtils.w("request", conn.getRequestProperties().keySet().toString());
                OutputStream outputStream = conn.getOutputStream();
                outputStream.write(json.getBytes());
                outputStream.flush();
                outputStream.close();
                // This sends the request and waits for the status, bounded by the 3-second connect
                // timeout and the 100-second read timeout.
                int code = conn.getResponseCode();
                if (code == 200) {
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    String line;
                    StringBuilder builder = new StringBuilder();
                    // Lines are joined without their line breaks, so a multi-line body arrives as
                    // one line.
                    while ((line = reader.readLine()) != null)
                        builder.append(line);
                    reader.close();
                    inputStream.close();
                    LogUtils.w("login", "Http POST request success url==: " + url);
                    LogUtils.w("login", "Http POST request result==: " + builder.toString());
                    listener.onSuccess(builder.toString());
                } else {
                    LogUtils.w("login", "Http POST request fail url==: " + url);
                    listener.onFail("http fail,errCode=" + conn.getResponseCode());
                }
            } catch (IOException e) {
                // On a network error, the failure is reported at once. A dialog that cannot be
                // cancelled offers a retry, which runs this method again with the same arguments
                // on a new thread.
                MessageDialog.build()
                        .setTheme(DialogX.THEME.LIGHT)
                        .setTitle("提示")
                        .setMessage("网络连接失败！")
                        .setOkButton("重新连接")
                        .setOkButton((dialog, v) -> {
                            HttpPostRequest(needToken, url, map, listener);
                            return false;
                        })
                        .setCancelable(false)
                        .show();
                listener.onFail("网络异常,msg:-1");
            }
        }).start();
    }

    private static HashMap<String, Object> hashMap;
    private static String url;

    public static void setHashMap(HashMap<String, Object> hashMap) {
        HttpUtils.hashMap = hashMap;
    }

    /**
     * setHashMap must have run first, because copying a null map throws.
     */
    public static HashMap<String, Object> getHashMap() {
        return new HashMap<>(hashMap);
    }

    public static void setUrl(String url) {
        HttpUtils.url = url;
    }

    public static String getUrl() {
        return url;
    }

    /**
     * Hashes the UTF-8 bytes and prints the digest as an unsigned hex number with no zero padding,
     * so the result can be shorter than 32 characters.
     */
    public static String getMD5(String inputStr) {
        BigInteger bigInteger;
        byte[] md5;
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            md5 = md.digest(inputStr.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            md5 = null;
        }
        bigInteger = new BigInteger(1, md5);
        return bigInteger.toString(16);
    }
}
