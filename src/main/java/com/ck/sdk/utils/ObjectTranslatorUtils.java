/*
 * Converts a JSON array of objects into typed objects with Gson by writing each element back to
 * JSON text and deserializing that text into the given class.
 */
package com.ck.sdk.utils;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ObjectTranslatorUtils {

    /** JSON 数组的每个对象转为 clazz 实例；数组为空时返回空列表，非对象项跳过 */
    public static <T> List<T> jsonArray2pojoList(JSONArray array, Class<T> clazz) {
        List<T> list = new ArrayList<T>();
        if (array == null) {
            return list;
        }
        Gson gson = new Gson();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(gson.fromJson(item.toString(), clazz));
            }
        }
        return list;
    }
}
