package com.zenvetia.billing.util;

// SKELETON: to be written (issue 7)
public class Purchase {
    public String getPackageName() { return ""; }
    public String getSku() { return ""; }
}
