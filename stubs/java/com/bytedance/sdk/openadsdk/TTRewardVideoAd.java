/*
 * Stand-in for the CSJ ad SDK's reward video (com.bytedance.sdk.openadsdk, not served by
 * any registry): nothing is drawn. Shown once on a live activity, it plays through and grants its
 * reward: show, video complete, reward verified, close, each posted on the main looper in that
 * order. A second show, or a show without a live activity, is a video error.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TTRewardVideoAd {
    private static final String TAG = "TTRewardVideoAd";
    private final String codeId;
    private RewardAdInteractionListener listener;
    private boolean shown;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onVideoComplete();

        void onRewardVerify(boolean rewardVerify);

        void onAdClose();

        void onVideoError();
    }

    TTRewardVideoAd(String codeId) {
        this.codeId = codeId;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        final RewardAdInteractionListener l = listener;
        Handler main = new Handler(Looper.getMainLooper());
        if (shown || activity == null || activity.isFinishing()) {
            Log.i(TAG, "show failed " + codeId);
            if (l != null) {
                main.post(l::onVideoError);
            }
            return;
        }
        shown = true;
        Log.i(TAG, "play " + codeId);
        if (l != null) {
            main.post(l::onAdShow);
            main.post(l::onVideoComplete);
            main.post(() -> l.onRewardVerify(true));
            main.post(l::onAdClose);
        }
    }
}
