/*
 * Lazily created singleton that stores a reward amount and one listener; onReward passes the
 * stored amount to that listener.
 */
package com.ck.sdk.plugin;

import com.ck.sdk.utils.LogUtil;

/**
 * 奖励：游戏通过 setRewardListener 登记，看完激励视频后收到配置的奖励数量。
 */
public class CKPay {
    private static final String TAG = "CKPay";
    private static CKPay instance;
    /**
     * Holds whatever was last set, 0 until setRewardNumber is called; onReward does not reset it.
     */
    private int rewardNumber;
    private RewardListener rewardListener;

    /** 游戏实现，接收奖励 */
    public interface RewardListener {
        void onReward(int rewardNumber);
    }

    public static CKPay getInstance() {
        if (instance == null) {
            instance = new CKPay();
        }
        return instance;
    }

    public void setRewardNumber(int rewardNumber) {
        this.rewardNumber = rewardNumber;
    }

    public void setRewardListener(RewardListener rewardListener) {
        this.rewardListener = rewardListener;
    }

    public RewardListener getRewardListener() {
        return rewardListener;
    }

    /** 发放奖励 */
    public void onReward() {
        LogUtil.iT(TAG, "发放奖励:" + rewardNumber);
        // With no listener, the reward is only logged and then lost.
        if (rewardListener != null) {
            rewardListener.onReward(rewardNumber);
        }
    }
}
