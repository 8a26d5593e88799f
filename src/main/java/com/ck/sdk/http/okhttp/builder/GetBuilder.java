/*
 * Builds a GET with no body, so OtherRequest appends params to the query string.
 */
package com.ck.sdk.http.okhttp.builder;

import com.ck.sdk.http.okhttp.request.OtherRequest;
import com.ck.sdk.http.okhttp.request.RequestCall;

/**
 * GET with the params in the query.
 */
public class GetBuilder extends OkHttpRequestBuilder<GetBuilder>
{
    @Override
    public RequestCall build()
    {
        return new OtherRequest(null, null, "GET", url, tag, params, headers, id).build();
    }
}
