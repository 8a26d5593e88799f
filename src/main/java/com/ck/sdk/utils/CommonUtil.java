/*
 * Two static helpers: one copies a JSON object's entries into a string map, and one checks whether
 * an activity's current configuration is landscape.
 */
package com.ck.sdk.utils;

import android.app.Activity;
import android.content.res.Configuration;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class CommonUtil {

    /** 把 JSON 对象的各项（字符串形式）放入 map；json 为空时不做任何事 */
    public static void parseJSON2Map(JSONObject json, HashMap<String, String> map) {
        if (json == null || map == null) {
            return;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns numbers, booleans and nested values into text, and a key already in
            // the map is overwritten.
            map.put(key, json.optString(key));
        }
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
