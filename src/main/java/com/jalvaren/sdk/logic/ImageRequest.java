/*
 * An ad request that also carries a scenes value; buildInstance fills the shared request fields
 * and the listener in one call.
 */
package com.jalvaren.sdk.logic;

import com.jalvaren.sdk.IAdResponseCallback;

/**
 * A request for image ads; its answer is parsed by ImageAdParser.
 */
public class ImageRequest extends Request {

    /**
     * Sent as the "scenes" parameter by ImageAdEngine.
     */
    int scenes;

    public static ImageRequest buildInstance(String token, String siteId, int slotId, int count, int scenes, IAdResponseCallback callback) {
        ImageRequest request = new ImageRequest();
        request.token = token;
        request.siteId = siteId;
        request.slotId = slotId;
        request.count = count;
        request.scenes = scenes;
        request.listener = callback;
        return request;
    }
}
