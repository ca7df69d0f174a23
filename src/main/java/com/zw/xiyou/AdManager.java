/*
 * Loads and shows a rewarded video ad through the TTAdSdk and reports exactly one outcome per
 * showing to the game script through SDKWrapper.callJsSuccess. showRewardVideoAd makes a fresh
 * one-element flag array that both the load listener and the interaction listener capture. Every
 * ending callback goes through tell, which passes on only the first result. A verified reward
 * reports true. A load error, a playback error, or a close without an earlier verified reward
 * reports false.
 */
package com.zw.xiyou;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.zw.mylibrary.utils.LogUtils;

import org.cocos2dx.javascript.SDKWrapper;

/**
 * 激励视频广告（JS cmd 2）：获得奖励时通知游戏成功，其余情况（加载失败、播放失败、未获奖励关闭）通知失败，
 * 每次播放只通知一次。
 */
public class AdManager {
    private static final String TAG = "AdManager";
    private static final String REWARD_CODE_ID = "YOUR_TTAD_REWARD_CODE_ID";
    private static AdManager mInstance;

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static AdManager getInstance() {
        if (mInstance == null) {
            mInstance = new AdManager();
        }
        return mInstance;
    }

    public void showRewardVideoAd(Activity activity) {
        // 本次播放是否已通知游戏
        final boolean[] told = {false};
        TTAdSdk.createAdNative().loadRewardVideoAd(REWARD_CODE_ID, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtils.w(TAG, "激励视频加载失败" + message + "errCode=" + code);
                tell(told, false);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        LogUtils.w(TAG, "激励视频开始播放");
                    }

                    @Override
                    public void onVideoComplete() {
                        LogUtils.w(TAG, "激励视频播放完成");
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify) {
                        LogUtils.w(TAG, "激励视频奖励验证" + rewardVerify);
                        // A false verification sends nothing, so the later close still reports
                        // failure.
                        if (rewardVerify) {
                            tell(told, true);
                        }
                    }

                    @Override
                    public void onAdClose() {
                        LogUtils.w(TAG, "激励视频关闭");
                        // If the reward was already verified, told[0] is already true and this
                        // false is dropped, so closing after a reward never overwrites the
                        // success.
                        tell(told, false);
                    }

                    @Override
                    public void onVideoError() {
                        LogUtils.w(TAG, "激励视频播放失败");
                        tell(told, false);
                    }
                });
                ad.showRewardVideoAd(activity);
            }
        });
    }

    /**
     * Check-then-set sends only the first outcome per array. Any later call with the same array
     * does nothing.
     */
    private void tell(boolean[] told, boolean isSuc) {
        if (!told[0]) {
            told[0] = true;
            SDKWrapper.getInstance().callJsSuccess(isSuc);
        }
    }
}
