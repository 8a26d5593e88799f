/*
 * Converts dp to pixels, rounding to the nearest pixel: 3 dp at density 1.5 is 4.5, which becomes
 * 5.
 */
package com.ck.sdk.aa.floatview.utils;

import android.content.Context;

public class DensityUtil {

	public static int dip2px(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
}
