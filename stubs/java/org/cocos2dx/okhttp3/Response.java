/*
 * Stand-in for the Cocos2d-x engine's repackaged OkHttp (org.cocos2dx.okhttp3, not served by any
 * registry): a response, handing on to the served com.squareup.okhttp3 Response.
 */
package org.cocos2dx.okhttp3;

public class Response {
    private final okhttp3.Response response;

    Response(okhttp3.Response response) {
        this.response = response;
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public int code() {
        return response.code();
    }

    public String message() {
        return response.message();
    }

    public ResponseBody body() {
        return response.body() == null ? null : new ResponseBody(response.body());
    }

    public void close() {
        response.close();
    }
}
