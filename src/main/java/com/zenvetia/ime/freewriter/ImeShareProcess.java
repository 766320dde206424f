package com.zenvetia.ime.freewriter;

/** State shared by the keyboards of the input method. */
public class ImeShareProcess {
    /** Set when a keyboard starts on a new field, so that its first key starts a fresh check. */
    public static boolean mIsFirstCheck = false;
}
