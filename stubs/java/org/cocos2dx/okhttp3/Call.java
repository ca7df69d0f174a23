/*
 * Stand-in for the Cocos2d-x engine's repackaged OkHttp (org.cocos2dx.okhttp3, not served by any
 * registry): a call, handing on to the served com.squareup.okhttp3 Call.
 */
package org.cocos2dx.okhttp3;

import java.io.IOException;

public class Call {
    private final okhttp3.Call call;

    Call(okhttp3.Call call) {
        this.call = call;
    }

    /** Runs the request on OkHttp's threads and reports to the callback there. */
    public void enqueue(final Callback callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call c, IOException e) {
                callback.onFailure(Call.this, e);
            }

            @Override
            public void onResponse(okhttp3.Call c, okhttp3.Response response) throws IOException {
                callback.onResponse(Call.this, new Response(response));
            }
        });
    }
}
