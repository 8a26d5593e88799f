package com.ck.sdk.aa.util;

/**
 * 广告 SDK 的日志：与 com.ck.sdk.utils.LogUtil 相同
 */
public class LogUtil extends com.ck.sdk.utils.LogUtil {
}
