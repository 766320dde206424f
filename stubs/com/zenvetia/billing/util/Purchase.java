package com.zenvetia.billing.util;

/** Stand-in for a Google Play purchase record: the app's package name and the item bought. */
public class Purchase {
    private final String mPackageName;
    private final String mSku;

    Purchase(String aPackageName, String aSku) {
        mPackageName = aPackageName;
        mSku = aSku;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }
}
