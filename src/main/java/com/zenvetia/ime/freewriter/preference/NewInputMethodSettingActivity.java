package com.zenvetia.ime.freewriter.preference;

import android.content.Context;

/** The worldpenscan edition's name for the input method settings; it answers the same setting. */
public class NewInputMethodSettingActivity {
    public static boolean getSettingVoiceEnable(Context aContext) {
        return InputMethodSettingActivity.getSettingVoiceEnable(aContext);
    }
}
