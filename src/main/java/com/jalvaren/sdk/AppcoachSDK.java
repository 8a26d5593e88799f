/*
 * Process-wide entry object for the host app. It keeps the application context and forwards the
 * video cache calls for slot ids to the VideoAdCache singleton, which it fetches on every call.
 */
package com.jalvaren.sdk;

import android.content.Context;

import com.jalvaren.sdk.logic.VideoAdCache;

/**
 * Entry point of the SDK for the host app: the video cache mode is handed on to VideoAdCache.
 */
public final class AppcoachSDK {

    private static AppcoachSDK instance;

    private Context context;

    private AppcoachSDK(Context context) {
        // Keeping the application context rather than an activity lets this singleton outlive any
        // single screen without holding it.
        this.context = context.getApplicationContext();
    }

    public synchronized static AppcoachSDK getInstance(Context context) {
        if (instance == null) {
            instance = new AppcoachSDK(context);
        }
        return instance;
    }

    /**
     * 开启视频缓存模式，为每个Slot预先缓存一个视频广告。
     */
    public void setCacheVideoModel(int[] slotIds) {
        VideoAdCache.getInstance(context).initCache(slotIds);
    }

    public boolean isCacheVideoModel() {
        return VideoAdCache.getInstance(context).isEnabled();
    }

    public boolean hasCacheVideo(int slotId) {
        return VideoAdCache.getInstance(context).canPlay(slotId);
    }
}
