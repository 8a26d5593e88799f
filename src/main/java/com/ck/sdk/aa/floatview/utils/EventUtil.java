/*
 * Passes an ad event to CkEventTool only when the name is non-null, and logs and drops it
 * otherwise.
 */
package com.ck.sdk.aa.floatview.utils;

import com.ck.sdk.database.CkEventTool;
import com.ck.sdk.utils.LogUtil;

public class EventUtil {

	private static final String TAG = "EventUtil";


	public static void setEvent(String name,int eventType,int adType) {
		if (name!=null) {
			CkEventTool.seBaseAdEvent(eventType, name,adType);
		}else {
			LogUtil.iT(TAG, " name 为空");
		}
	}
}
