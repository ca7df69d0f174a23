/*
 * Stand-in for the CSJ ad SDK's ad loader (com.bytedance.sdk.openadsdk, not served by any
 * registry): no network. A reward video for the ad slot id loads once the SDK is initialised and
 * fails otherwise; the answer is posted on the main looper.
 */
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

public class TTAdNative {

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);
    }

    TTAdNative() {
    }

    public void loadRewardVideoAd(final String codeId, final RewardVideoAdListener listener) {
        final boolean ok = TTAdSdk.isInitSuccess();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) {
                listener.onRewardVideoAdLoad(new TTRewardVideoAd(codeId));
            } else {
                listener.onError(TTAdSdk.ERROR_NOT_INIT, "TTAdSdk not initialised");
            }
        });
    }
}
