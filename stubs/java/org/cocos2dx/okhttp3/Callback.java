/*
 * Stand-in for the Cocos2d-x engine's repackaged OkHttp (org.cocos2dx.okhttp3, not served by any
 * registry): the answer to an enqueued call.
 */
package org.cocos2dx.okhttp3;

import java.io.IOException;

public interface Callback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, Response response) throws IOException;
}
