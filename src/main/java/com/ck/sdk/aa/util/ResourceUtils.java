/*
 * Looks up a string resource id by name in the running app's package, so callers can resolve
 * strings from a text key.
 */
package com.ck.sdk.aa.util;

import android.content.Context;

/**
 * 按名称查找资源ID，找不到时为0
 */
public class ResourceUtils {
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
