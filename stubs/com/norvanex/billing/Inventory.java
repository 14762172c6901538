/*
 * Stand-in for the in-app billing client's inventory: the prices and purchases the store knows.
 */
package com.norvanex.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    public void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
