package com.ck.sdk.aa.util;

/**
 * 广告 SDK 的 SharedPreferences 存取：与 com.ck.sdk.utils.files.SPUtil 相同
 */
public class SPUtil extends com.ck.sdk.utils.files.SPUtil {
}
