/*
 * Stand-in for the in-app billing client's purchase record (state 0 = purchased, 1 = cancelled).
 */
package com.norvanex.billing;

public class Purchase {
    private final String mSku;
    private final int mPurchaseState;

    public Purchase(String sku, int purchaseState) {
        mSku = sku;
        mPurchaseState = purchaseState;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }
}
