/*
 * Sends image ad requests to the image path, adding the request's scenes value as an extra
 * parameter, and returns the same request so the caller keeps a handle to it.
 */
package com.jalvaren.sdk.logic;

import android.content.Context;

/**
 * Requests image ads; the answer reaches the request's callback with Response.model set to
 * ImageAds.
 */
public class ImageAdEngine extends AdEngine {

    protected ImageAdEngine(Context context) {
        super(context);
    }

    public Request requestImage(ImageRequest request) {
        sendAdRequest(context, request, "/sdk/ad/image", "scenes=" + request.scenes);
        return request;
    }
}
