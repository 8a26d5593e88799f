/*
 * Stand-in for the Mobvista ad SDK (an ad service, not rebuilt): loads native campaigns for its
 * unit id, one list per template, on the main thread. Their names and texts are made from the
 * unit id and their images are served by the stand-in server (stubserver.MobvistaService).
 */
package com.mobvista.msdk.out;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.mobvista.msdk.MobVistaSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MvNativeHandler {
    private static final String TAG = "MvNativeHandler";
    static final String IMAGE_BASE = "http://mv.adsdk.example/mv/img/";

    public static class Template {
        private final int id;
        private final int adNum;

        public Template(int id, int adNum) {
            this.id = id;
            this.adNum = adNum;
        }
    }

    public interface NativeAdListener {
        void onAdLoaded(List<Campaign> campaigns, int template);

        void onAdLoadError(String message);

        void onAdFramesLoaded(List<Frame> frames);

        void onAdClick(Campaign campaign);
    }

    private final String unitId;
    private final List<Template> templates = new ArrayList<Template>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NativeAdListener listener;

    public MvNativeHandler(Map<String, Object> properties, Context context) {
        Object unit = properties.get("unit_id");
        unitId = unit == null ? null : unit.toString();
    }

    public static Map<String, Object> getNativeProperties(String unitId) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("unit_id", unitId);
        return map;
    }

    public static String getTemplateString(List<Template> templates) {
        JSONArray array = new JSONArray();
        try {
            for (Template t : templates) {
                array.put(new JSONObject().put("id", t.id).put("ad_num", t.adNum));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    public void addTemplate(Template template) {
        templates.add(template);
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /** Answers on the main thread: an error without init or unit id, else each template's campaigns. */
    public void load() {
        final MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!sdk.isInitialized() || TextUtils.isEmpty(unitId)) {
                    listener.onAdLoadError(sdk.isInitialized() ? "unit id is empty" : "sdk is not initialized");
                    return;
                }
                // Makes adNum campaigns per template from the unit id without sending any request,
                // whereas the MobVista SDK fetches campaigns from its ad server.
                for (Template t : templates) {
                    List<Campaign> campaigns = new ArrayList<Campaign>();
                    for (int i = 1; i <= t.adNum; i++) {
                        campaigns.add(campaign(i));
                    }
                    Log.i(TAG, "loaded " + campaigns.size() + " campaigns for unit " + unitId);
                    listener.onAdLoaded(campaigns, t.id);
                }
            }
        });
    }

    private Campaign campaign(int n) {
        String name = Uri.encode(unitId) + "_" + n + ".png";
        double rating = 1 + Math.abs((unitId + n).hashCode() % 40) / 10.0;
        return new Campaign("App " + n + " of " + unitId, "Ad " + n + " for unit " + unitId,
                IMAGE_BASE + "icon/" + name, IMAGE_BASE + "image/" + name, "Install", rating);
    }

    /** A click on the view reports the campaign's click. */
    public void registerView(View view, final Campaign campaign) {
        // Only sets a click listener, whereas the MobVista SDK's registerView also records the
        // impression and opens the ad's target on a click.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "click " + campaign.getAppName());
                if (listener != null) {
                    listener.onAdClick(campaign);
                }
            }
        });
    }

    public void release() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
