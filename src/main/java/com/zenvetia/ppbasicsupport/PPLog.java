package com.zenvetia.ppbasicsupport;

import android.util.Log;

/**
 * Logging used across the app: debug logs for development detail, release logs for what a field
 * report needs.
 */
public class PPLog {
    public static void debugLog(String aTag, String aMessage) {
        Log.d(aTag, aMessage);
    }

    public static void debugLog(String aTag, String aMessage, Throwable aThrowable) {
        Log.d(aTag, aMessage, aThrowable);
    }

    public static void releaseLog(String aTag, String aMessage) {
        Log.i(aTag, aMessage);
    }

    public static void releaseLog(String aTag, String aMessage, Throwable aThrowable) {
        Log.i(aTag, aMessage, aThrowable);
    }
}
