/*
 * Name and weight of one ad platform; there are getters only.
 */
package com.ck.sdk.bean;

/**
 * 广告平台及其概率（配置 rate 数组中的一项）
 */
public class ADRateBean {
    private String name;
    private int rate;

    public String getName() {
        return name;
    }

    public int getRate() {
        return rate;
    }
}
