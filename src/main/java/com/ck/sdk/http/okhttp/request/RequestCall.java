/*
 * Pairs an OtherRequest with its okhttp Call, creating the Call on the first getCall and reusing
 * it afterwards.
 */
package com.ck.sdk.http.okhttp.request;

import com.ck.sdk.http.okhttp.OkHttpUtils;
import com.ck.sdk.http.okhttp.callback.Callback;

import okhttp3.Call;

/**
 * A built request, run by execute.
 */
public class RequestCall
{
    private final OtherRequest okHttpRequest;
    private Call call;

    public RequestCall(OtherRequest request)
    {
        this.okHttpRequest = request;
    }

    public Call getCall()
    {
        // An okhttp Call can run only once, so executing the same RequestCall a second time fails.
        if (call == null)
        {
            call = OkHttpUtils.getInstance().getOkHttpClient().newCall(okHttpRequest.generateRequest());
        }
        return call;
    }

    public int getId()
    {
        return okHttpRequest.id;
    }

    public void execute(Callback callback)
    {
        OkHttpUtils.getInstance().execute(this, callback);
    }
}
