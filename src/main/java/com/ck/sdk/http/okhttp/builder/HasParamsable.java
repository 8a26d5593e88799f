/*
 * Builder parameters set from a map or added one key-value pair per call.
 */
package com.ck.sdk.http.okhttp.builder;

import java.util.Map;

public interface HasParamsable
{
    OkHttpRequestBuilder params(Map<String, String> params);
    OkHttpRequestBuilder addParams(String key, String val);
}
