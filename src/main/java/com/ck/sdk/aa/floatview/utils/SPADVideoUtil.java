/*
 * Thin wrapper over one private SharedPreferences file for integer counters. Each call fetches the
 * file again, and writes are applied asynchronously.
 */
package com.ck.sdk.aa.floatview.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 视频按天的播放次数（键为日期），clear 清掉之前各天的记录
 */
public class SPADVideoUtil {
	private static final String SP_NAME = "ck_ad_video";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static int getInt(Context context, String key, int defValue) {
		return sp(context).getInt(key, defValue);
	}

	public static void setInt(Context context, String key, int value) {
		sp(context).edit().putInt(key, value).apply();
	}

	/**
	 * Removes every key in the file, today's count included.
	 */
	public static void clear(Context context) {
		sp(context).edit().clear().apply();
	}
}
