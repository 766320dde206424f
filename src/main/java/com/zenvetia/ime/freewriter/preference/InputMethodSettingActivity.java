/*
 * Registers one change listener for every key in KEYS after the screen is built from
 * input_method_settings. The static voice getter and setter read and write the default preferences
 * directly, so keyboards can use them without this screen open.
 */
package com.zenvetia.ime.freewriter.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.zenvetia.ime.freewriter.R;

/**
 * Turns each keyboard and voice input on and off. The keyboard boxes are saved under the keys
 * HWSettings reads, and a change also sets the matching HWSettings.mEnable* flag at once, because
 * a running IME reads only those flags.
 */
@SuppressWarnings("deprecation")
public class InputMethodSettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    private static final String VOICE_KEY = "setting_voice_key";
    private static final String[] KEYS = {"setting_ime_handwrite_key", "setting_ime_zhuyin_key",
            "setting_ime_pinyin_key", "setting_ime_cangjie_key", "setting_ime_qkcangjie_key", VOICE_KEY};

    public static boolean getSettingVoiceEnable(Context aContext) {
        // Reads false until the voice box has been saved once.
        return PreferenceManager.getDefaultSharedPreferences(aContext).getBoolean(VOICE_KEY, false);
    }

    public static void setVoiceEnable(Context aContext, boolean aEnable) {
        // commit() writes synchronously, so a following getSettingVoiceEnable sees the new value.
        PreferenceManager.getDefaultSharedPreferences(aContext).edit().putBoolean(VOICE_KEY, aEnable).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.input_method_settings);
        // Preferences exist only after addPreferencesFromResource, and each key must name one in
        // that XML, since findPreference's result is used unchecked.
        for (String key : KEYS) {
            findPreference(key).setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference aPreference, Object aValue) {
        boolean enable = (Boolean) aValue;
        // VOICE_KEY matches no case and sets no flag; keyboards see it through
        // getSettingVoiceEnable when the next input view starts.
        switch (aPreference.getKey()) {
            case "setting_ime_handwrite_key":
                HWSettings.mEnableHandWriteIM = enable;
                break;
            case "setting_ime_zhuyin_key":
                HWSettings.mEnableZhuyinIM = enable;
                break;
            case "setting_ime_pinyin_key":
                HWSettings.mEnablePinyinIM = enable;
                break;
            case "setting_ime_cangjie_key":
                HWSettings.mEnableCangjieIM = enable;
                break;
            case "setting_ime_qkcangjie_key":
                HWSettings.mEnableQKCangjieIM = enable;
                break;
        }
        // Returning true lets the framework save the new value, so the stored box agrees with the
        // flag just set.
        return true;
    }
}
