/*
 * Stand-in for the in-app billing service's client (a billing service is not rebuilt here). It
 * answers unpaid: setup succeeds, the inventory owns nothing and knows no prices, and a purchase
 * flow ends with "billing unavailable". Like the real service it answers later, on the main
 * thread, never from inside the call. The key it is handed is neither kept nor read.
 */
package com.norvanex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /** What the billing service answers. */
    public interface Store {
        Inventory queryInventory(List<String> skus);
        Purchase purchase(String sku);
    }

    /** The store behind every helper: nothing is owned, nothing has a price, nothing is sold. */
    private static Store sStore = new Store() {
        public Inventory queryInventory(List<String> skus) {
            return new Inventory();
        }

        public Purchase purchase(String sku) {
            return null;
        }
    };

    public static void setStore(Store store) {
        sStore = store;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed = false;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        sStore.queryInventory(moreSkus));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                Purchase purchase = sStore.purchase(sku);
                if (purchase == null) {
                    listener.onIabPurchaseFinished(new IabResult(
                            BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."), null);
                } else {
                    listener.onIabPurchaseFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
                }
            }
        });
    }

    /** No store activity is started, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
    }

    private void post(final Runnable answer) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) {
                    answer.run();
                }
            }
        });
    }
}
