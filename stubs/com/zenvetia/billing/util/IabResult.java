package com.zenvetia.billing.util;

// SKELETON: to be written (issue 7)
public class IabResult {
    public boolean isSuccess() { return false; }
    public boolean isFailure() { return true; }
    public int getResponse() { return 3; }
}
