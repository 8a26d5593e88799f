/*
 * Pay plugin contract; CKSDK creates a GooglePlayPay as the one it hands out.
 */
package com.ck.sdk;

/**
 * 支付插件
 */
public interface IPay {
    void pay(PayParams data);
}
