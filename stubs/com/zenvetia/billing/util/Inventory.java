/*
 * Keeps owned purchases keyed by item; copy gives each query its own map.
 */
package com.zenvetia.billing.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Google Play billing client's inventory: the purchases owned, by item. */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    public boolean hasPurchase(String aSku) {
        return mPurchases.containsKey(aSku);
    }

    public Purchase getPurchase(String aSku) {
        return mPurchases.get(aSku);
    }

    void addPurchase(Purchase aPurchase) {
        mPurchases.put(aPurchase.getSku(), aPurchase);
    }

    Inventory copy() {
        Inventory inventory = new Inventory();
        inventory.mPurchases.putAll(mPurchases);
        return inventory;
    }
}
