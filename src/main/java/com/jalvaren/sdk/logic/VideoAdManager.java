/*
 * Process-wide VideoAdEngine; getInstance is synchronized, so concurrent first calls still create
 * one instance, which keeps the application context.
 */
package com.jalvaren.sdk.logic;

import android.content.Context;

public final class VideoAdManager extends VideoAdEngine {

    private static VideoAdManager instance;

    private VideoAdManager(Context context) {
        super(context);
    }

    /**
     * 获得单态模型
     */
    public synchronized static VideoAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new VideoAdManager(context);
        }
        return instance;
    }
}
