/*
 * Builds a POST whose body is the given content; with no content set, the body is empty.
 */
package com.ck.sdk.http.okhttp.builder;

import com.ck.sdk.http.okhttp.request.OtherRequest;
import com.ck.sdk.http.okhttp.request.RequestCall;

/**
 * POSTs a string body (text/plain;charset=utf-8).
 */
public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder>
{
    private String content;

    public PostStringBuilder content(String content)
    {
        this.content = content;
        return this;
    }

    @Override
    public RequestCall build()
    {
        // POST always carries a body here, so any params are not added to the URL.
        return new OtherRequest(null, content, "POST", url, tag, params, headers, id).build();
    }
}
