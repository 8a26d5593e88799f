/*
 * Plain holder of what a pay plugin needs: the product id and the price as an int.
 */
package com.ck.sdk;

/**
 * 支付参数
 */
public class PayParams {
    private String productId;
    /** 金额（元） */
    private int price;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}
