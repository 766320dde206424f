package com.zenvetia.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

// SKELETON: to be written (issue 7)
public class IabHelper {
    public static class IabAsyncInProgressException extends Exception {}
    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

    public IabHelper(Context aContext, String aPublicKey) {}
    public void enableDebugLogging(boolean aEnable) {}
    public void startSetup(OnIabSetupFinishedListener aListener) {}
    public void queryInventoryAsync(QueryInventoryFinishedListener aListener) throws IabAsyncInProgressException {}
    public void dispose() throws IabAsyncInProgressException {}
    public boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData) { return false; }
    public void launchPurchaseFlow(Activity aActivity, String aSku, int aRequestCode, OnIabPurchaseFinishedListener aListener, String aPayload) throws IabAsyncInProgressException {}
}
