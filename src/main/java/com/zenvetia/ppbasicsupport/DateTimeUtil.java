package com.zenvetia.ppbasicsupport;

public class DateTimeUtil {
    /** The current time in milliseconds since the epoch. */
    public static long getCurrentUnixTime() {
        return System.currentTimeMillis();
    }
}
