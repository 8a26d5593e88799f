/*
 * Decides whether an interstitial may show at a numbered position, reading an allow-list from the
 * ad config JSON.
 */
package com.ck.sdk.aa.floatview.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.ck.sdk.utils.LogUtil;

import org.json.JSONObject;

/**
 * 插屏的位置开关
 */
public class ADCacheDataUtil {
	private static final String TAG = "ADCacheDataUtil";

	/**
	 * 配置 "instPosition" 为 "付费用户可显示的位置;非付费用户可显示的位置"（位置以逗号分隔），
	 * 与其他参数一样：isDependOnPay 且未付费（money<=0）时用第二组。未配置时所有位置都显示。
	 */
	public static boolean checkShowAdByPosition(Activity context, int position, JSONObject androidsad, int money, boolean isDependOnPay) {
		String positions = androidsad.optString("instPosition");
		if (TextUtils.isEmpty(positions)) {
			return true;
		}
		String[] arr = positions.split(";");
		// Example: with "1,2;3", isDependOnPay and money 0, only 3 is allowed. A paying user, or a
		// value without ';', uses "1,2".
		String allowed = isDependOnPay && money <= 0 && arr.length == 2 ? arr[1] : arr[0];
		for (String p : allowed.split(",")) {
			// Entries are trimmed, so "1, 2" still matches 2.
			if (p.trim().equals(String.valueOf(position))) {
				return true;
			}
		}
		LogUtil.iT(TAG, "该位置不显示插屏 position=" + position);
		return false;
	}
}
