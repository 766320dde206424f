package com.zenvetia.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Play in-app billing helper, which cannot be had here. It answers as a
 * Google Play that holds no purchase for this app: setup succeeds, the inventory is empty, and
 * a purchase flow answers "billing unavailable". Answers come later on the main thread, as the
 * real client's do. Nothing in the app adds a purchase to PLAY_STORE.
 */
public class IabHelper {
    /** What Google Play holds for this app. */
    static final Inventory PLAY_STORE = new Inventory();

    public static class IabAsyncInProgressException extends Exception {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed = false;

    public IabHelper(Context aContext, String aPublicKey) {
    }

    public void enableDebugLogging(boolean aEnable) {
    }

    public void startSetup(final OnIabSetupFinishedListener aListener) {
        post(new Runnable() {
            public void run() {
                aListener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener aListener) throws IabAsyncInProgressException {
        post(new Runnable() {
            public void run() {
                aListener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), PLAY_STORE.copy());
            }
        });
    }

    /** An item already owned answers 7; any other item cannot be bought here. */
    public void launchPurchaseFlow(Activity aActivity, final String aSku, int aRequestCode,
                                   final OnIabPurchaseFinishedListener aListener, String aPayload) throws IabAsyncInProgressException {
        post(new Runnable() {
            public void run() {
                if (PLAY_STORE.hasPurchase(aSku)) {
                    aListener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item Already Owned"), null);
                } else {
                    aListener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing Unavailable"), null);
                }
            }
        });
    }

    public boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        return false;
    }

    public void dispose() throws IabAsyncInProgressException {
        mDisposed = true;
    }

    private void post(final Runnable aAnswer) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) {
                    aAnswer.run();
                }
            }
        });
    }
}
