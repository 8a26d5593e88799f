/*
 * Parses each OkHttp response body into a ResponseResult with Gson during the callback's parse
 * step, leaving onResponse and onError to subclasses.
 */
package com.ck.sdk.aa.callback;

import com.ck.sdk.aa.bean.ResponseResult;
import com.ck.sdk.http.okhttp.callback.Callback;
import com.google.gson.Gson;

import okhttp3.Response;

public abstract class GsonCallback extends Callback<ResponseResult> {
    @Override
    public ResponseResult parseNetworkResponse(Response response, int id) throws Exception {
        // string() reads the whole body once.
        String jsonStr=response.body().string();
        Gson gson = new Gson();
        ResponseResult responseResult = gson.fromJson(jsonStr, ResponseResult.class);
        return responseResult;
    }



}
