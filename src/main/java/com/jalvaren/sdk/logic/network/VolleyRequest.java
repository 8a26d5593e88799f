/*
 * Adapts a Request to Volley. getHeaders and getBodyContentType split the request's header map so
 * that Content-Type is sent once, and getBody joins the data entries for POST and PUT. The answer
 * is decoded by its declared charset and handed to the forwarder on delivery. Errors go to the
 * Volley error listener and then to the request's listener, with the HTTP status or
 * ERROR_NO_RESPONSE.
 */
package com.jalvaren.sdk.logic.network;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.jalvaren.sdk.logic.Request;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries a Request through Volley: its headers and, for POST and PUT, its data as the body. The
 * answer's text goes to the RequestResultForwarder; an error goes to the request's listener.
 */
public class VolleyRequest extends com.android.volley.Request<String> {

    /** Error code when no HTTP answer came back (no connection, timeout). */
    public static final int ERROR_NO_RESPONSE = -1;

    private static final String CONTENT_TYPE = "Content-Type";

    private final Request request;

    private final RequestResultForwarder forwarder;

    public VolleyRequest(int method, String url, Request request, RequestResultForwarder forwarder, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.request = request;
        this.forwarder = forwarder;
        // Every request goes to the network; neither an ad answer nor a tracking call is served
        // from Volley's cache.
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() {
        // A fresh map is built on each call, so removing Content-Type never alters request.header.
        Map<String, String> headers = new HashMap<String, String>();
        if (request.header != null) {
            headers.putAll(request.header);
            // Volley sends the content type itself, from getBodyContentType.
            headers.remove(CONTENT_TYPE);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        if (request.header != null && request.header.containsKey(CONTENT_TYPE)) {
            return request.header.get(CONTENT_TYPE);
        }
        // Without an explicit type, Volley's default form-encoded UTF-8 type is used.
        return super.getBodyContentType();
    }

    /**
     * The data entries joined with '&': one entry (such as a JSON text) is sent as it is.
     */
    @Override
    public byte[] getBody() {
        if (request.data == null || request.data.isEmpty()) {
            return null;
        }
        try {
            // Entries are joined without encoding; for example, ["a=1", "b=2"] becomes the bytes
            // of "a=1&b=2".
            return TextUtils.join("&", request.data).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            // The charset comes from the Content-Type header, or UTF-8 when none is given; an
            // unsupported charset falls back to the platform default.
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            text = new String(response.data);
        }
        // The cache entry is null, which matches the caching turned off in the constructor.
        return Response.success(text, null);
    }

    @Override
    protected void deliverResponse(String response) {
        forwarder.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        // Volley's error listener runs first, then the request's listener; the code is the HTTP
        // status, for example 404, or ERROR_NO_RESPONSE when no answer came.
        super.deliverError(error);
        if (request.listener != null) {
            int code = error.networkResponse != null ? error.networkResponse.statusCode : ERROR_NO_RESPONSE;
            request.listener.onFailure(request, code, String.valueOf(error));
        }
    }
}
