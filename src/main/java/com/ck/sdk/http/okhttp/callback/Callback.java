/*
 * Typed result handler for OkHttpUtils.execute. The parsed value of type T is passed unchanged to
 * onResponse, and the request id is passed to every method.
 */
package com.ck.sdk.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * parseNetworkResponse runs on the network thread; onResponse and onError arrive on the main
 * thread.
 */
public abstract class Callback<T>
{
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
