package com.zenvetia.ime.freewriter.preference;

import android.content.Context;

// SKELETON: to be written (issue 8)
public class LogCollector {
    public LogCollector(Context aContext) {
    }

    public void collect() {
    }

    public boolean generateLogFile(String aPreface, String aPath) {
        return false;
    }
}
