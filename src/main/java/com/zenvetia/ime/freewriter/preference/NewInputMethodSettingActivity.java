package com.zenvetia.ime.freewriter.preference;

import android.content.Context;

// SKELETON: to be written (issue 8)
public class NewInputMethodSettingActivity {
    public static boolean getSettingVoiceEnable(Context aContext) {
        return InputMethodSettingActivity.getSettingVoiceEnable(aContext);
    }
}
