/*
 * Base of the image and video request engines. sendAdRequest fills a Request with the GET method,
 * the ad host address and an ordered list of "name=value" entries from QueryParams. It then
 * appends a signature over those entries and hands the request to HttpRequestHelper, or fails it
 * at once when there is no network. reportImpressionEvent sends a bare GET to a tracking address.
 */
package com.jalvaren.sdk.logic;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.jalvaren.sdk.logic.network.VolleyRequest;
import com.jalvaren.sdk.utils.NetworkUtils;

import java.util.ArrayList;

/**
 * What the image and video engines share: the ad host, the signed query built from QueryParams,
 * and the impression reports.
 */
abstract class AdEngine {

    /** The ad server; image and video ads are requested from its paths. */
    static final String AD_HOST = "http://ads.adsdk.example";

    protected Context context;

    AdEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Sends request as a GET to path on the ad host. The parameters are the site, slot and count,
     * any extra ones, the expiry and the device's description, signed with the request's token.
     */
    void sendAdRequest(Context ctx, Request request, String path, String... extra) {
        request.method = Method.GET;
        request.url = AD_HOST + path;
        // The signature is computed over these entries joined with '&' in exactly this order, so
        // reordering or inserting entries changes it.
        ArrayList<String> params = new ArrayList<String>();
        add(params, QueryParams.siteIdParam(request.siteId), QueryParams.slotIdParam(request.slotId),
                QueryParams.countParam(request.count));
        add(params, extra);
        add(params, QueryParams.expiresParam(), QueryParams.osNameParam(), QueryParams.osVersionParam(),
                QueryParams.androidIdParam(ctx), QueryParams.imeiParam(ctx), QueryParams.gaidParam(ctx),
                QueryParams.userAgentParam(ctx), QueryParams.localeParam(), QueryParams.connectionTypeParam(ctx));
        // geoParams gives two entries; when the first is null, both are left out together with the
        // time entry.
        String[] geo = QueryParams.geoParams(ctx);
        if (geo[0] != null) {
            add(params, geo[0], geo[1], QueryParams.geoTimeParam());
        }
        add(params, QueryParams.modelParam(), QueryParams.manufacturerParam(), QueryParams.rootedParam(),
                QueryParams.wifiSsidParam(ctx), QueryParams.operatorParam(ctx), QueryParams.mccParam(ctx),
                QueryParams.mncParam(ctx), QueryParams.phoneTypeParam(ctx), QueryParams.cidParam(ctx),
                QueryParams.lacParam(ctx), QueryParams.sidParam(ctx), QueryParams.bidParam(ctx),
                QueryParams.nidParam(ctx), QueryParams.screenWidthParam(ctx), QueryParams.screenHeightParam(ctx),
                QueryParams.screenPpiParam(ctx), QueryParams.screenOrientationParam(ctx));
        // The signature entry is added last and is not part of the text it signs; for example,
        // entries a=1 and b=2 are signed as "a=1&b=2" with the token.
        params.add(QueryParams.signParam(TextUtils.join("&", params), request.token));
        request.data = params;

        // Without a network the listener fails at once with ERROR_NO_RESPONSE, on the calling
        // thread, and nothing is sent, though request.data is already filled.
        if (!NetworkUtils.isNetworkAvailable(ctx)) {
            if (request.listener != null) {
                request.listener.onFailure(request, VolleyRequest.ERROR_NO_RESPONSE, "network unavailable");
            }
            return;
        }
        HttpRequestHelper.getInstance().send(ctx, request);
    }

    // The builders return null for values the device does not have; those are left out.
    private static void add(ArrayList<String> params, String... values) {
        for (String value : values) {
            if (value != null) {
                params.add(value);
            }
        }
    }

    /**
     * 上报展示、播放进度等监测地址（GET，不关心结果）。
     */
    public void reportImpressionEvent(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // This request has no listener and no parameters, so the result is ignored, and method
        // stays 0, which is GET.
        Request request = new Request();
        request.url = url;
        HttpRequestHelper.getInstance().send(context, request);
    }
}
