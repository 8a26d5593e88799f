/*
 * Stand-in for the Mobvista ad SDK (an ad service, not rebuilt): it keeps the app id and key it
 * is initialised with and logs the preloads it is asked for.
 */
package com.mobvista.msdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobVistaSDK {
    private static final String TAG = "MobVistaSDK";
    private Map<String, String> config;

    public Map<String, String> getMVConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(Map<String, String> map, Context context) {
        config = map;
        Log.i(TAG, "init appId=" + map.get("appId"));
    }

    /** Whether init was called; loads fail before it. */
    public boolean isInitialized() {
        return config != null;
    }

    /**
     * Only logs, whereas the MobVista SDK's preload fetches ads ahead of a load.
     */
    public void preload(Map<String, Object> map) {
        Log.i(TAG, "preload unit_id=" + map.get("unit_id") + " native_info=" + map.get("native_info"));
    }
}
