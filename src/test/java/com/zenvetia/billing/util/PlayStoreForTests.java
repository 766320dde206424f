package com.zenvetia.billing.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import static org.robolectric.Shadows.shadowOf;

/** Test-only: puts a Google account (with the accounts permission) on the device and the licence purchase into the billing stand-in. */
public class PlayStoreForTests {
    public static final String ACCOUNT = "buyer@example.com";

    public static void buyLicense(Context aContext) {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(aContext)).addAccount(new Account(ACCOUNT, "com.google"));
        IabHelper.PLAY_STORE.addPurchase(new Purchase(aContext.getPackageName(), "freewriter_license"));
    }

    /** Empties the billing stand-in again; its purchases are static, so they outlive a test. */
    public static void refund() {
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getField(IabHelper.PLAY_STORE, "mPurchases")).clear();
    }
}
