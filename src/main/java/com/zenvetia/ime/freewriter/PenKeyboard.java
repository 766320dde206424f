package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/**
 * A keyboard layout read from res/xml. PenKeyboard.Key is the framework's Keyboard.Key, with its
 * codes, label, icon and iconPreview.
 */
public class PenKeyboard extends Keyboard {
    public PenKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /** Takes the rows whose keyboardMode is aModeId, and the rows that name no mode. */
    public PenKeyboard(Context context, int xmlLayoutResId, int aModeId) {
        super(context, xmlLayoutResId, aModeId);
    }
}
