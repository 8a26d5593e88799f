/*
 * Immutable description of one HTTP request, turned into an okhttp3 Request when RequestCall first
 * needs its Call. The constructor rejects a null url; generateRequest decides the body, the query
 * string and the headers.
 */
package com.ck.sdk.http.okhttp.request;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.http.HttpMethod;

/**
 * A request of any method: the body is requestBody, else content as text/plain; params go into
 * the query of a method without a body.
 */
public class OtherRequest
{
    private static final MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain;charset=utf-8");

    private final RequestBody requestBody;
    private final String content;
    private final String method;
    private final String url;
    private final Object tag;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    /**
     * Package-private so RequestCall can report it as the call's id.
     */
    final int id;

    public OtherRequest(RequestBody requestBody, String content, String method, String url, Object tag,
                        Map<String, String> params, Map<String, String> headers, int id)
    {
        if (url == null)
        {
            throw new IllegalArgumentException("url can not be null.");
        }
        this.requestBody = requestBody;
        this.content = content;
        this.method = method;
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.headers = headers;
        this.id = id;
    }

    public RequestCall build()
    {
        return new RequestCall(this);
    }

    Request generateRequest()
    {
        RequestBody body = requestBody;
        // A supplied requestBody wins. Otherwise, methods that permit a body get content as plain
        // text, with null content becoming an empty body, and GET or HEAD keep none.
        if (body == null && HttpMethod.permitsRequestBody(method))
        {
            body = RequestBody.create(MEDIA_TYPE_PLAIN, content == null ? "" : content);
        }
        // HttpUrl.get throws IllegalArgumentException for a malformed url, which surfaces when the
        // call is first created.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        // Params go into the query only when there is no body: a GET with {a=1} becomes url?a=1,
        // while a POST drops them.
        if (params != null && body == null)
        {
            for (Map.Entry<String, String> param : params.entrySet())
            {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).tag(tag);
        if (headers != null)
        {
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                // addHeader keeps any existing value for the same name rather than replacing it.
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        return builder.method(method, body).build();
    }
}
