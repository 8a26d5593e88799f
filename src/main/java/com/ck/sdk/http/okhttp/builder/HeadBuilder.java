/*
 * Builds a HEAD request from GetBuilder's url, tag, params, headers and id, sent through
 * OtherRequest.
 */
package com.ck.sdk.http.okhttp.builder;

import com.ck.sdk.http.okhttp.request.OtherRequest;
import com.ck.sdk.http.okhttp.request.RequestCall;

public class HeadBuilder extends GetBuilder
{
    @Override
    public RequestCall build()
    {
        return new OtherRequest(null, null, "HEAD", url, tag, params, headers, id).build();
    }
}
