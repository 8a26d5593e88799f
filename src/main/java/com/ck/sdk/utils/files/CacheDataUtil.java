/*
 * Reads app state from shared preferences through SPUtil and checks for files shipped under
 * META-INF. The ad flag comes from the "ad_config" text that GetCfgParamUtil stores. Payment
 * results live as one JSON array text under "payRecords", which addPayRecord rewrites whole and
 * getUserTotalMoney sums.
 */
package com.ck.sdk.utils.files;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 随应用发布的配置文件（META-INF）与本地缓存的数据
 */
public class CacheDataUtil {
    /** 支付记录：JSON 数组 [{"productId","price"(元),"paid"}] */
    private static final String PAY_RECORDS = "payRecords";

    public static boolean isMETA_INFFileExist(String name) {
        // Looks the file up on the class loader, the same place readMetaInf later opens it,
        // without reading it.
        return CacheDataUtil.class.getClassLoader().getResource("META-INF/" + name) != null;
    }

    /** 广告配置 ad_config 中的 isEnableSignAd：是否在 CK 后台配置 */
    public static boolean isEnableSignAd(Context context) {
        String adConfig = SPUtil.getString(context, "ad_config", null);
        if (adConfig == null) {
            return false;
        }
        try {
            // A missing key gives false, the same as a missing or unparsable config.
            return new JSONObject(adConfig).optBoolean("isEnableSignAd");
        } catch (JSONException e) {
            return false;
        }
    }

    /** 记下一次支付的结果 */
    public static void addPayRecord(Context context, String productId, int price, boolean paid) {
        JSONArray records = payRecords(context);
        try {
            records.put(new JSONObject().put("productId", productId).put("price", price).put("paid", paid));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SPUtil.setString(context, PAY_RECORDS, records.toString());
    }

    /** 用户已付费的总金额（元）：支付记录中已付款的金额之和 */
    public static int getUserTotalMoney(Context context) {
        JSONArray records = payRecords(context);
        int total = 0;
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record != null && record.optBoolean("paid")) {
                // Unpaid records and non-object entries are skipped; for example, records of 6
                // paid, 30 unpaid and 12 paid give 18.
                total += record.optInt("price");
            }
        }
        return total;
    }

    private static JSONArray payRecords(Context context) {
        try {
            return new JSONArray(SPUtil.getString(context, PAY_RECORDS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
