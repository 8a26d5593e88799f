/*
 * Base class for video ad views. loadAd builds a VideoRequest from the token and site id supplied
 * by OfferwallHelper, the slot, getRequestNumber and the view itself, then passes it through
 * buildRequest to the VideoAdManager fetched in the constructor. The listener is only stored here
 * for subclasses to read.
 */
package com.jalvaren.sdk.view.abs;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvaren.sdk.logic.Request;
import com.jalvaren.sdk.logic.VideoAdManager;
import com.jalvaren.sdk.logic.VideoRequest;
import com.jalvaren.sdk.utils.OfferwallHelper;
import com.jalvaren.sdk.view.AbsAdView;
import com.jalvaren.sdk.view.OnAppcoachVideoAdListener;

/**
 *
 * video ad abstract
 *
 */
public abstract class AbsVideoAdView extends AbsAdView {


    protected VideoAdManager videoRequestManager;
    protected OnAppcoachVideoAdListener videoAdListener;

    public AbsVideoAdView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        // Each view gets its manager from VideoAdManager.getInstance with its own context.
        videoRequestManager = VideoAdManager.getInstance(context);
    }

    public AbsVideoAdView(Context context, AttributeSet attrs) {
        // -1 is passed through as the style attribute.
        this(context, attrs, -1);
    }

    public AbsVideoAdView(Context context) {
        this(context, null);
    }


    public Request loadAd(int adSlot) {
        Request request = VideoRequest.buildInstance(
                OfferwallHelper.getVideoToken(getContext()),
                OfferwallHelper.getVideoSiteId(getContext()),
                adSlot,
                getRequestNumber(),
                this);
        return buildRequest(request);
    }

    /**
     * default is 1
     */
    protected int getRequestNumber() {
        return 1;
    }

    @Override
    protected Request buildRequest(Request request) {
        Request _request = null;
        // Returns null for a null or non-video request, so callers of loadAd must handle a null
        // result.
        if (request != null && request instanceof VideoRequest) {
            _request = videoRequestManager.requestVideo((VideoRequest) request);
        }
        return _request;
    }

    public void setOnAppcoachVideoAdListener(OnAppcoachVideoAdListener listener) {
        this.videoAdListener = listener;
    }

    public OnAppcoachVideoAdListener getOnAppcoachVideoAdListener() {
        return videoAdListener;
    }

}
