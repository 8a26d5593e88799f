/*
 * Adds a cache step in front of the inherited video request. When VideoAdCache is enabled and can
 * play the request's slot, a polled non-empty VideoAds is reported to the listener and registered,
 * and the same request is returned without calling the superclass. Otherwise, or when the cache
 * yields nothing usable, AbsVideoAdView.buildRequest handles the request.
 */
package com.jalvaren.sdk.view.abs;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvaren.sdk.logic.Request;
import com.jalvaren.sdk.logic.VideoAdCache;
import com.jalvaren.sdk.model.video.VideoAds;
import com.jalvaren.sdk.utils.LogPrinter;

public abstract class VideoAdView extends AbsVideoAdView {

    public VideoAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VideoAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoAdView(Context context) {
        super(context);
    }

    @Override
    protected Request buildRequest(Request request) {
        VideoAdCache cache = VideoAdCache.getInstance(getContext());
        if (cache.isEnabled() && request != null && cache.canPlay(request.slotId)) {
            VideoAds model = VideoAdCache.getInstance(getContext()).pollVideoAd(request.slotId);
            if (model != null && model.getVideoAd() != null && model.getVideoAd().size() > 0) {
                // The listener hears onAdLoaded before registerData applies the model.
                if (adListener != null) {
                    adListener.onAdLoaded(this);
                }
                LogPrinter.i("Appcoach", getClass().getSimpleName() + " :SDK send onAdLoaded callback");
                registerData(model);
                return request;
            }
        }
        return super.buildRequest(request);
    }
}
