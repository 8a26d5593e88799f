/*
 * Wraps one shared OkHttpClient behind a synchronized lazy singleton and runs calls
 * asynchronously. execute enqueues a RequestCall's call and treats cancellation, a non-2xx status
 * or a parse exception as failure. It posts exactly one of onError or onResponse to the main
 * looper. Parsing happens on the okhttp worker thread, and the response is always closed there
 * afterwards.
 */
package com.ck.sdk.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.ck.sdk.http.okhttp.builder.PostStringBuilder;
import com.ck.sdk.http.okhttp.callback.Callback;
import com.ck.sdk.http.okhttp.request.RequestCall;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Entry of the request wrapper over okhttp3: one shared client; callbacks are delivered on the
 * main thread.
 */
public class OkHttpUtils
{
    private static OkHttpUtils mInstance;
    private final OkHttpClient mOkHttpClient;
    private final Handler mDelivery;

    private OkHttpUtils()
    {
        mOkHttpClient = new OkHttpClient();
        // Handler on the main looper, so callbacks can touch views whatever thread finished the
        // call.
        mDelivery = new Handler(Looper.getMainLooper());
    }

    public static synchronized OkHttpUtils getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new OkHttpUtils();
        }
        return mInstance;
    }

    public OkHttpClient getOkHttpClient()
    {
        return mOkHttpClient;
    }

    public static PostStringBuilder postString()
    {
        return new PostStringBuilder();
    }

    /**
     * Runs the call; a failed call or a non-2xx answer goes to onError, else the parsed answer to
     * onResponse.
     */
    public void execute(final RequestCall requestCall, final Callback callback)
    {
        // The id is read once here and echoed to every callback, so one Callback can serve several
        // requests.
        final int id = requestCall.getId();
        requestCall.getCall().enqueue(new okhttp3.Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                sendFailResult(call, e, callback, id);
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                try
                {
                    // A call cancelled after the answer arrived is still reported as an error with
                    // a Canceled message.
                    if (call.isCanceled())
                    {
                        sendFailResult(call, new IOException("Canceled!"), callback, id);
                        return;
                    }
                    if (!response.isSuccessful())
                    {
                        sendFailResult(call, new IOException("request failed , reponse's code is : " + response.code()), callback, id);
                        return;
                    }
                    // An exception thrown by parseNetworkResponse goes to onError, so a bad body
                    // never reaches onResponse.
                    Object o = callback.parseNetworkResponse(response, id);
                    sendSuccessResult(o, callback, id);
                } catch (Exception e)
                {
                    sendFailResult(call, e, callback, id);
                } finally
                {
                    // Closing in finally frees the connection on every branch, which means parsing
                    // must read the body fully before it returns.
                    response.close();
                }
            }
        });
    }

    private void sendFailResult(final Call call, final Exception e, final Callback callback, final int id)
    {
        mDelivery.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onError(call, e, id);
            }
        });
    }

    private void sendSuccessResult(final Object object, final Callback callback, final int id)
    {
        mDelivery.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onResponse(object, id);
            }
        });
    }

    /** Cancels every queued or running call whose request carries the tag. */
    public void cancelTag(Object tag)
    {
        // Both the waiting queue and the running set are scanned, since a call may be in either;
        // tags are matched with equals.
        for (Call call : mOkHttpClient.dispatcher().queuedCalls())
        {
            if (tag.equals(call.request().tag()))
            {
                call.cancel();
            }
        }
        for (Call call : mOkHttpClient.dispatcher().runningCalls())
        {
            if (tag.equals(call.request().tag()))
            {
                call.cancel();
            }
        }
    }
}
