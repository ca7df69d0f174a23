/*
 * Stand-in for the Cocos2d-x engine's repackaged OkHttp (org.cocos2dx.okhttp3, not served by any
 * registry): the client, handing on to the served com.squareup.okhttp3 OkHttpClient.
 */
package org.cocos2dx.okhttp3;

public class OkHttpClient {
    private final okhttp3.OkHttpClient client;

    OkHttpClient(okhttp3.OkHttpClient client) {
        this.client = client;
    }

    public Call newCall(Request request) {
        return new Call(client.newCall(request.request));
    }

    public static class Builder {
        private final okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

        public OkHttpClient build() {
            return new OkHttpClient(builder.build());
        }
    }
}
