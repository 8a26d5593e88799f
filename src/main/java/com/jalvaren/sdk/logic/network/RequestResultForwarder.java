/*
 * Volley success listener for one Request. onResponse picks a parser by the request's type and
 * attaches the raw text to the parsed model. It then reports onSuccess, or reports onFailure with
 * ERROR_PARSE when an ad request's text yields no model.
 */
package com.jalvaren.sdk.logic.network;

import com.android.volley.Response;
import com.jalvaren.sdk.logic.ImageRequest;
import com.jalvaren.sdk.logic.Request;
import com.jalvaren.sdk.logic.VideoRequest;
import com.jalvaren.sdk.logic.parser.ImageAdParser;
import com.jalvaren.sdk.logic.parser.VastParser;
import com.jalvaren.sdk.model.image.ImageAds;
import com.jalvaren.sdk.model.video.VideoAds;
import com.jalvaren.sdk.utils.LogPrinter;

/**
 * Turns a successful answer into a logic.Response for the request's listener: image requests
 * are parsed by ImageAdParser, video requests by VastParser, each keeping the raw answer in
 * originalData. Other requests get a Response with no model.
 */
public class RequestResultForwarder implements Response.Listener<String> {

    /** Error code of an ad answer that could not be parsed. */
    public static final int ERROR_PARSE = -2;

    private final Request request;

    public RequestResultForwarder(Request request) {
        this.request = request;
    }

    @Override
    public void onResponse(String body) {
        // With no listener, the body is not parsed at all.
        if (request.listener == null) {
            return;
        }
        com.jalvaren.sdk.logic.Response response = new com.jalvaren.sdk.logic.Response();
        if (request instanceof ImageRequest) {
            ImageAds ads = ImageAdParser.parseImageAds(body);
            if (ads != null) {
                ads.originalData = body;
            }
            response.model = ads;
        } else if (request instanceof VideoRequest) {
            VideoAds ads = new VastParser().parseVast(body);
            if (ads != null) {
                ads.originalData = body;
            }
            response.model = ads;
        }
        // Only ad requests can fail here; a plain request such as an impression report always
        // succeeds with a null model. The raw body becomes the message, so an unparsable answer X
        // to an image request arrives as onFailure(request, -2, X).
        if (response.model == null && (request instanceof ImageRequest || request instanceof VideoRequest)) {
            LogPrinter.e("Appcoach", "ad response can not be parsed: " + body);
            request.listener.onFailure(request, ERROR_PARSE, body);
        } else {
            request.listener.onSuccess(request, response);
        }
    }
}
