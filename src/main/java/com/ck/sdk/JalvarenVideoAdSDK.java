/*
 * Lets the app show Jalvaren cached videos through the CKAdAdapter interface. Each construction
 * stores itself in a static field that the player activity reads to forward playback events.
 * initSdk sets the SDK's cache-video model for the slot array. loadAd decides success or failure
 * only after an 8-second delay, and showAd checks the cache again before starting
 * JalvarenVideoPlayerActivity with the slot id.
 */
package com.ck.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.jalvaren.sdk.AppcoachSDK;
import com.ck.sdk.adapter.CKAdAdapter;
import com.ck.sdk.utils.LogUtil;

import java.util.HashMap;

/**
 * Video adapter. Load results come from the Jalvaren video cache, and playback runs in
 * JalvarenVideoPlayerActivity.
 */
public class JalvarenVideoAdSDK extends CKAdAdapter {
    private Activity mContext;

    private static final String TAG = JalvarenVideoAdSDK.class.getSimpleName();
    private int vedioInstSlotId = 1;

    /**
     * Array given to setCacheVideoModel; when "videoID" is supplied, its one entry and
     * vedioInstSlotId hold the same parsed value, otherwise both stay 1.
     */
    int[] slotId = {1};

    /**
     * Overwritten by every construction, so the player activity forwards events to the most
     * recently built adapter.
     */
    private static JalvarenVideoAdSDK instance;

    public JalvarenVideoAdSDK(Activity context) {
        this.mContext = context;
        initSdk(context);
        instance = this;

    }

    public JalvarenVideoAdSDK(Activity context, HashMap<String, String> adParamsmap) {
        this.mContext = context;
        instance = this;
        if (adParamsmap.get("videoID") != null) {
            slotId = new int[1];
            vedioInstSlotId = Integer.parseInt(adParamsmap.get("videoID"));
            slotId[0] = vedioInstSlotId;
            // Without a "videoID" entry this constructor never calls initSdk, so the cache-video
            // model is not set up by this instance.
            initSdk(context);
        }
    }

    public static JalvarenVideoAdSDK getInstance() {
        return instance;
    }

    public void initSdk(Activity ac) {
        this.mContext = ac;
        LogUtil.iT(TAG, "initSdk");

        LogUtil.iT(TAG, "slotId.length=" + slotId.length);

        LogUtil.iT(TAG, "slotId=" + slotId[0]);

        AppcoachSDK.getInstance(mContext).setCacheVideoModel(slotId);

    }

    @Override
    public void loadAd(int adType) {
        LogUtil.iT(TAG, "loadAd adType=" + adType);


        // new Handler() binds to the calling thread's Looper, so loadAd must be called on a thread
        // that has one; the check runs there 8000 ms later, giving the SDK time to cache the
        // video.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppcoachSDK.getInstance(mContext).isCacheVideoModel()) {
                    if (AppcoachSDK.getInstance(mContext).hasCacheVideo(vedioInstSlotId)) {
                        onCkLoadSuccess();
                    } else {
                        LogUtil.iT(TAG, "没有缓存的视频");
                        onCkLoadFail("加载失败");
                    }
                } else {
                    // Outside cache-video mode the load counts as a success without any check.
                    onCkLoadSuccess();
                }

            }
        }, 8000);


    }

    /**
     * @param position 广告顺序
     * @param adType   广告类型
     */
    @Override
    public void loadAd(int adType, int position) {
        LogUtil.iT(TAG, "调用loadAd adType=" + adType + ";position" + position);

        // This overload skips loading and goes straight to showing.
        showAd(adType);
    }

    @Override
    public void showAd(int adType) {
        LogUtil.iT(TAG, "调用showAd");

        if (AppcoachSDK.getInstance(mContext).isCacheVideoModel()) {
            if (!AppcoachSDK.getInstance(mContext).hasCacheVideo(vedioInstSlotId)) {
                LogUtil.iT(TAG, "没有缓存的视频");
                // A missing video is reported through the load-failure callback, and no activity
                // is started.
                onCkLoadFail("没有缓存的视频");
                return;
            }
        }
        // The slot id extra tells the player which cached video belongs to this adapter.
        Intent intent_all = new Intent(mContext, JalvarenVideoPlayerActivity.class);
        intent_all.putExtra("auto_jump", true);
        intent_all.putExtra("slotId", vedioInstSlotId);
        intent_all.putExtra("show_type", 11);
        mContext.startActivity(intent_all);
    }
}
