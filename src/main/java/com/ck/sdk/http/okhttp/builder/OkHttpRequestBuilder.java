/*
 * Base for fluent request builders. T is the concrete builder, so url() returns it and subclass
 * setters chain after it.
 */
package com.ck.sdk.http.okhttp.builder;

import com.ck.sdk.http.okhttp.request.RequestCall;

import java.util.Map;

/**
 * Collects what a request needs; build() makes the call.
 */
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder>
{
    protected String url;
    protected Object tag;
    protected Map<String, String> headers;
    protected Map<String, String> params;
    /**
     * Defaults to 0 and is echoed back with the callbacks.
     */
    protected int id;

    public T url(String url)
    {
        this.url = url;
        return (T) this;
    }

    public abstract RequestCall build();
}
