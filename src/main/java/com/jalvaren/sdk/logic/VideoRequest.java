/*
 * A video ad request with no fields of its own; being this type is what makes
 * RequestResultForwarder parse the answer as VAST.
 */
package com.jalvaren.sdk.logic;

import com.jalvaren.sdk.IAdResponseCallback;

/**
 * A request for video ads; its VAST answer is parsed by VastParser.
 */
public class VideoRequest extends Request {

    public static VideoRequest buildInstance(String token, String siteId, int slotId, int count, IAdResponseCallback callback) {
        VideoRequest request = new VideoRequest();
        request.token = token;
        request.siteId = siteId;
        request.slotId = slotId;
        request.count = count;
        request.listener = callback;
        return request;
    }
}
