/*
 * Stand-in for the Mobvista ad SDK (an ad service, not rebuilt): reward video callbacks.
 */
package com.mobvista.msdk.out;

public interface RewardVideoListener {
    void onVideoLoadSuccess();

    void onVideoLoadFail();

    void onShowFail(String errorMsg);

    void onAdShow();

    void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount);

    void onVideoAdClicked(String unitId);
}
