/*
 * Read-only string access to the parameters that CKSDK.init loaded from assets; an absent file
 * gives an empty set.
 */
package com.ck.sdk;

import java.util.Properties;

/**
 * SDK 参数（assets 中的参数文件）
 */
public class SDKParams {
    private final Properties params;

    public SDKParams(Properties params) {
        this.params = params;
    }

    /** 没有该参数时返回 null */
    public String getString(String key) {
        return params.getProperty(key);
    }
}
