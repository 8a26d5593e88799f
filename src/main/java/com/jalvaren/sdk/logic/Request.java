/*
 * Plain mutable holder that the engines fill and VolleyRequest and the result forwarder read;
 * token, siteId and count are package-private and are set through the buildInstance factories.
 */
package com.jalvaren.sdk.logic;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One HTTP request as HttpRequestHelper sends it.
 */
public class Request {

    /** 0 GET, 1 POST, 2 PUT (the codes of Volley's Request.Method). */
    public int method;

    public String url;

    /** "name=value" parameters of a GET, or the body entries of a POST/PUT. */
    public ArrayList<String> data;

    public HashMap<String, String> header;

    public HttpRequestHelper.RequestCallback listener;

    public boolean cancel;

    public int slotId;

    String token;

    String siteId;

    int count;

    public Request() {
    }
}
