package com.zenvetia.ime.freewriter.preference;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

// SKELETON: to be written (issue 8)
public class InputMethodSettingActivity extends PreferenceActivity {
    public static boolean getSettingVoiceEnable(Context aContext) {
        return PreferenceManager.getDefaultSharedPreferences(aContext).getBoolean("setting_voice_key", false);
    }

    public static void setVoiceEnable(Context aContext, boolean aEnable) {
        PreferenceManager.getDefaultSharedPreferences(aContext).edit().putBoolean("setting_voice_key", aEnable).commit();
    }
}
