package com.zenvetia.billing.util;

/**
 * Stand-in for the Google Play billing client's result (Google Play billing cannot be had
 * here): a response code and a message; 0 is success.
 */
public class IabResult {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private final int mResponse;
    private final String mMessage;

    public IabResult(int aResponse, String aMessage) {
        mResponse = aResponse;
        mMessage = aMessage;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
