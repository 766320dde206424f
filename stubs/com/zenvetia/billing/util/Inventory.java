package com.zenvetia.billing.util;

// SKELETON: to be written (issue 7)
public class Inventory {
    public boolean hasPurchase(String aSku) { return false; }
    public Purchase getPurchase(String aSku) { return null; }
}
