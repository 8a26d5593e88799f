package com.jalvaren.sdk;

import com.jalvaren.sdk.logic.HttpRequestHelper;

/**
 * Receives the result of an ad request. It is the request's listener, so it has the shape of
 * HttpRequestHelper.RequestCallback: onSuccess(Request, Response) and onFailure(Request, int, String).
 */
public interface IAdResponseCallback extends HttpRequestHelper.RequestCallback {
}
