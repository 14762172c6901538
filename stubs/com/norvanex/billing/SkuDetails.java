/*
 * Stand-in for the in-app billing client's product details: a SKU and its price text.
 */
package com.norvanex.billing;

public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
