/*
 * Reads the configuration files shipped in the app under META-INF, one per registered type, and
 * passes new or changed ones to the ad adapter. addRqTypeAdd registers types. loadCfgParams then
 * reads each file with readMetaInf, parses it and compares its text with what shared preferences
 * hold under "<type>_config". It stores the new text and posts the JSON to the main thread. A type
 * whose file is absent, unchanged or not valid JSON is logged and skipped.
 */
package com.ck.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ck.sdk.adapter.CKAdAdapter;
import com.ck.sdk.utils.files.CacheDataUtil;
import com.ck.sdk.utils.files.SPUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 配置参数：插件登记要请求的配置类型，每种类型的配置随应用发布在 META-INF/<type>，
 * 读取后存入 SharedPreferences 的 "<type>_config"，再在主线程交给插件的 asynAction
 * （与缓存相同的配置插件创建时已读取）。
 */
public class GetCfgParamUtil {
    private static final String TAG = "GetCfgParamUtil";
    /** asynAction 的来源：随应用发布的配置文件 */
    public static final int FROM_META_INF = 1;
    private static GetCfgParamUtil instance;
    /**
     * Registered types, kept in order and without duplicates; this list is the only state shared
     * by addRqTypeAdd and loadCfgParams.
     */
    private final List<String> rqTypes = new ArrayList<String>();

    public static GetCfgParamUtil getInstance() {
        if (instance == null) {
            instance = new GetCfgParamUtil();
        }
        return instance;
    }

    /** 将配置类型添加到请求数组 */
    public void addRqTypeAdd(String type) {
        if (!rqTypes.contains(type)) {
            rqTypes.add(type);
        }
    }

    /** 加载每个请求类型的配置并交给插件 */
    public void loadCfgParams(Context context, final CKAdAdapter plugin) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The loop runs over a copy, so a type registered while it runs cannot disturb the
        // iteration.
        for (String type : new ArrayList<String>(rqTypes)) {
            if (!CacheDataUtil.isMETA_INFFileExist(type)) {
                LogUtil.iT(TAG, "没有配置文件: " + type);
                continue;
            }
            try {
                String content = readMetaInf(type);
                // Parsing comes before the comparison, so text that is not valid JSON is never
                // stored; it ends in the catch below.
                final JSONObject json = new JSONObject(content);
                // 与已缓存的相同时插件创建时已用过缓存，不再重复交给插件
                if (content.equals(SPUtil.getString(context, type + "_config", null))) {
                    LogUtil.iT(TAG, "配置未变: " + type);
                    continue;
                }
                SPUtil.setString(context, type + "_config", content);
                LogUtil.iT(TAG, "配置已加载: " + type);
                // The adapter receives the JSON later, on the main thread, even when this method
                // itself runs there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        plugin.asynAction(json, FROM_META_INF);
                    }
                });
            } catch (IOException | JSONException e) {
                LogUtil.iT(TAG, "配置读取失败: " + type + " " + e);
            }
        }
    }

    private String readMetaInf(String type) throws IOException {
        InputStream in = GetCfgParamUtil.class.getClassLoader().getResourceAsStream("META-INF/" + type);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // The whole file is buffered and then decoded once as UTF-8, so multi-byte characters
            // split across two 4096-byte reads stay intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
