package com.lansatro.rigid.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Play in-app billing service. It answers unpaid: nothing is owned, a purchase is
 * refused through the handler's onBillingError, and only a test's own call (setOwnedForTest) makes
 * a product owned. Callbacks are posted on the main looper, as the service answers asynchronously.
 */
public class BillingProcessor {

    /** Play billing response code "billing unavailable", passed to onBillingError. */
    private static final int BILLING_UNAVAILABLE = 3;

    private static final Set<String> sOwned = new LinkedHashSet<String>();

    private final IBillingHandler mBillingHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();

        void onPurchaseHistoryRestored();
    }

    public BillingProcessor(Activity ctx, String licenseKey, IBillingHandler handler) {
        mBillingHandler = handler;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mBillingHandler.onBillingInitialized();
            }
        });
    }

    /** For tests only: makes a product owned (or not) for every processor. */
    public static void setOwnedForTest(String productId, boolean owned) {
        if (owned) {
            sOwned.add(productId);
        } else {
            sOwned.remove(productId);
        }
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<String>(sOwned);
    }

    // The owned list is this stand-in's own record, so it is always up to date.
    public boolean loadOwnedPurchasesFromGoogle() {
        return true;
    }

    // Every product is listed at one price, so the buy buttons are offered (and then refused).
    public SkuDetails getPurchaseListingDetails(String productId) {
        SkuDetails details = new SkuDetails();
        details.priceText = "$0.99";
        return details;
    }

    public boolean purchase(String productId) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mBillingHandler.onBillingError(BILLING_UNAVAILABLE, null);
            }
        });
        return false;
    }

    // No buy flow is ever started, so no result is ours.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        mMainHandler.removeCallbacksAndMessages(null);
    }
}
