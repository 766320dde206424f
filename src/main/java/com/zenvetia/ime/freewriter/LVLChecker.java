package com.zenvetia.ime.freewriter;

import android.content.Context;

// SKELETON: to be written (issue 7)
public class LVLChecker {
    public static boolean mbCheckfinish = true;

    public LVLChecker(Context aContext) {
    }

    public void checkLVL() {
    }
}
