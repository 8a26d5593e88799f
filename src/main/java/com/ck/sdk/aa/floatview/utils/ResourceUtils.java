/*
 * Finds a layout resource id by name at run time, searching the running app's own package.
 */
package com.ck.sdk.aa.floatview.utils;

import android.content.Context;

public class ResourceUtils {

	/** 按名字查布局 id，找不到返回 0 */
	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}
}
