package com.zenvetia.ime.freewriter;

import android.content.Context;

public class ZenvetiaSkb extends PenKeyboard {
    public ZenvetiaSkb(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /** Takes the rows whose keyboardMode is aModeId, and the rows that name no mode. */
    public ZenvetiaSkb(Context context, int xmlLayoutResId, int aModeId) {
        super(context, xmlLayoutResId, aModeId);
    }

    /** The first key whose primary code is aCode, or null. */
    public Key searchKey(int aCode) {
        for (Key key : getKeys()) {
            if (key.codes != null && key.codes.length > 0 && key.codes[0] == aCode) {
                return key;
            }
        }
        return null;
    }
}
