/*
 * Sends video ad requests to the video path with no extra parameters; loadVideoAd builds the
 * request from the manifest's video token and site id before sending.
 */
package com.jalvaren.sdk.logic;

import android.content.Context;

import com.jalvaren.sdk.IAdResponseCallback;
import com.jalvaren.sdk.utils.OfferwallHelper;

/**
 * Requests video ads; the VAST answer reaches the request's callback with Response.model set to
 * VideoAds.
 */
public class VideoAdEngine extends AdEngine {

    protected VideoAdEngine(Context context) {
        super(context);
    }

    public Request requestVideo(VideoRequest request) {
        // Returns the same object even when a failure was already delivered during the call.
        sendAdRequest(context, request, "/sdk/ad/video");
        return request;
    }

    /**
     * Requests count ads for slotId with the video token and site id from the manifest.
     */
    public Request loadVideoAd(Context ctx, int slotId, int count, IAdResponseCallback callback) {
        return requestVideo(VideoRequest.buildInstance(OfferwallHelper.getVideoToken(ctx),
                OfferwallHelper.getVideoSiteId(ctx), slotId, count, callback));
    }
}
