/*
 * Stand-in for the Mobvista ad SDK (an ad service, not rebuilt): a reward video for its unit id.
 * A load makes it ready (it fails without init or unit id); a show plays it through at once and
 * reports show and close as a finished view, rewarding the reward id it is shown with.
 */
package com.mobvista.msdk.out;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class MVRewardVideoHandler {
    private static final String TAG = "MVRewardVideoHandler";
    private final String unitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardVideoListener listener;
    private boolean ready;

    public MVRewardVideoHandler(Activity activity, String unitId) {
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = MobVistaSDKFactory.getMobVistaSDK().isInitialized() && !TextUtils.isEmpty(unitId);
                Log.i(TAG, "load unit " + unitId + (ready ? ": ready" : ": failed"));
                if (listener != null) {
                    if (ready) {
                        listener.onVideoLoadSuccess();
                    } else {
                        listener.onVideoLoadFail();
                    }
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Reports a finished view with amount 1 right away, with no video played. The MobVista SDK
     * plays the video full screen and reports the close only when the viewer closes it.
     */
    public void show(final String rewardId) {
        final boolean playing = ready;
        ready = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!playing) {
                    listener.onShowFail("video is not ready");
                    return;
                }
                Log.i(TAG, "show unit " + unitId + " reward " + rewardId);
                listener.onAdShow();
                listener.onAdClose(true, rewardId, 1f);
            }
        });
    }
}
