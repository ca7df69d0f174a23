/*
 * Stand-in for the Cocos2d-x engine's repackaged OkHttp (org.cocos2dx.okhttp3, not served by any
 * registry): a response body, handing on to the served com.squareup.okhttp3 ResponseBody.
 */
package org.cocos2dx.okhttp3;

import java.io.IOException;

public class ResponseBody {
    private final okhttp3.ResponseBody body;

    ResponseBody(okhttp3.ResponseBody body) {
        this.body = body;
    }

    public String string() throws IOException {
        return body.string();
    }
}
