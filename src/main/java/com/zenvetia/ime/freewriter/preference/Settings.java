package com.zenvetia.ime.freewriter.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvetia.ppbasicsupport.PPLog;

/**
 * Application settings and licence records, kept in the default shared preferences. Like
 * HWSettings it is reference counted: getInstance raises the count, releaseInstance lowers it,
 * and the instance is dropped at zero. The getters and setters that take a Context read and
 * write the preferences directly, so they work without an instance.
 */
public class Settings {
    private static final String TAG = "Settings";

    private static final String KEY_ACTIVE_LICENSE_MODE = "active_license_mode";
    private static final String KEY_ACCOUNT = "license_account";
    private static final String KEY_PRODUCT_SN = "license_product_sn";
    private static final String KEY_CURRENT_DATE = "license_current_date";
    private static final String KEY_FORCE_LVL_CHECK = "license_force_lvl_check";
    private static final String KEY_LVL_VALID = "license_lvl_valid";
    private static final String KEY_EVALUATION_COUNT = "evaluation_count";
    private static final String KEY_USE_FULL_SCREEN = "use_full_screen_handwrite";
    private static final String KEY_UI_STYLE = "setting_pp_ime_keyboard_style_key";
    private static final String KEY_KEY_SOUND = "setting_sound_key";
    private static final String KEY_AUTO_SPACE = "setting_space_key";
    private static final String KEY_VIBRATE = "setting_vibrate_key";
    private static final String KEY_LOCALE = "locale_setting";
    private static final String KEY_UI_MODE = "ui_mode";
    private static final String KEY_PERMISSION_PREFIX = "permission_state_";

    private static int mRefCount = 0;
    private static Settings mInstance = null;
    private static SharedPreferences mSharedPref = null;

    private static boolean mAutoSpace;
    private static int mUIMode;
    private static String mLocale = "";

    protected Settings(SharedPreferences aSharedPref) {
        mSharedPref = aSharedPref;
        mAutoSpace = mSharedPref.getBoolean(KEY_AUTO_SPACE, false);
        mUIMode = mSharedPref.getInt(KEY_UI_MODE, 1);
        mLocale = mSharedPref.getString(KEY_LOCALE, "");
    }

    public static Settings getInstance(SharedPreferences aSharedPref) {
        if (mInstance == null) {
            mInstance = new Settings(aSharedPref);
        }
        mRefCount++;
        return mInstance;
    }

    public static void releaseInstance() {
        mRefCount--;
        if (mRefCount <= 0) {
            mRefCount = 0;
            mInstance = null;
        }
    }

    /** Persists the values that the context-free setters hold in memory. */
    public static void writeBack() {
        PPLog.releaseLog(TAG, "writeBack");
        if (mSharedPref != null) {
            mSharedPref.edit()
                    .putBoolean(KEY_AUTO_SPACE, mAutoSpace)
                    .putInt(KEY_UI_MODE, mUIMode)
                    .putString(KEY_LOCALE, mLocale)
                    .commit();
        }
    }

    private static SharedPreferences prefs(Context aContext) {
        return PreferenceManager.getDefaultSharedPreferences(aContext);
    }

    /** 0: lite, 1: activation code, 2 and 3: serial name not found, 4: purchase. */
    public static int getActiveLicenseMode(Context aContext) {
        return prefs(aContext).getInt(KEY_ACTIVE_LICENSE_MODE, 0);
    }

    public static void setActiveLicenseMode(Context aContext, int aMode) {
        prefs(aContext).edit().putInt(KEY_ACTIVE_LICENSE_MODE, aMode).commit();
    }

    public static String getAccount(Context aContext) {
        return prefs(aContext).getString(KEY_ACCOUNT, "");
    }

    public static void setAccount(Context aContext, String aAccount) {
        prefs(aContext).edit().putString(KEY_ACCOUNT, aAccount).commit();
    }

    public static String getProductSNCode(Context aContext) {
        return prefs(aContext).getString(KEY_PRODUCT_SN, "");
    }

    public static void setProductSNCode(Context aContext, String aCode) {
        prefs(aContext).edit().putString(KEY_PRODUCT_SN, aCode).commit();
    }

    /** The time of the last verified licence check, in ms, as a string. */
    public static String getCurrentDate(Context aContext) {
        return prefs(aContext).getString(KEY_CURRENT_DATE, "");
    }

    public static void setCurrentDate(Context aContext, String aDate) {
        prefs(aContext).edit().putString(KEY_CURRENT_DATE, aDate).commit();
    }

    /** The time, in ms as a string, from which the billing record is checked again; empty for none. */
    public static String getForceLVLCheck(Context aContext) {
        return prefs(aContext).getString(KEY_FORCE_LVL_CHECK, "");
    }

    public static void setForceLVLCheck(Context aContext, String aDate) {
        prefs(aContext).edit().putString(KEY_FORCE_LVL_CHECK, aDate).commit();
    }

    /** The Google Play licence check's result: nonzero when the licence is valid. */
    public static int getLVLValid(Context aContext) {
        return prefs(aContext).getInt(KEY_LVL_VALID, 0);
    }

    public static void setLVLValid(Context aContext, int aValid) {
        prefs(aContext).edit().putInt(KEY_LVL_VALID, aValid).commit();
    }

    public static void setEvaluationCount(Context aContext, int aCount) {
        prefs(aContext).edit().putInt(KEY_EVALUATION_COUNT, aCount).commit();
    }

    public static boolean getUseFullScreen(Context aContext) {
        return prefs(aContext).getBoolean(KEY_USE_FULL_SCREEN, false);
    }

    public static void setUseFullScreen(Context aContext, boolean aUse) {
        prefs(aContext).edit().putBoolean(KEY_USE_FULL_SCREEN, aUse).commit();
    }

    /** Keyboard style: 0 dark, 1 light. Kept as a string, as the settings screen's list stores it. */
    public static int getUIStyle(Context aContext) {
        return Integer.parseInt(prefs(aContext).getString(KEY_UI_STYLE, "0"));
    }

    public static void setUIStyle(Context aContext, int aStyle) {
        prefs(aContext).edit().putString(KEY_UI_STYLE, String.valueOf(aStyle)).commit();
    }

    public static boolean getKeySound(Context aContext) {
        return prefs(aContext).getBoolean(KEY_KEY_SOUND, false);
    }

    public static void setKeySound(Context aContext, boolean aOn) {
        prefs(aContext).edit().putBoolean(KEY_KEY_SOUND, aOn).commit();
    }

    public static boolean getAutoSpace(Context aContext) {
        mAutoSpace = prefs(aContext).getBoolean(KEY_AUTO_SPACE, mAutoSpace);
        return mAutoSpace;
    }

    /** Kept in memory until writeBack. */
    public static void setAutoSpace(boolean aOn) {
        mAutoSpace = aOn;
    }

    /** Vibration length in ms (0, 10, 25 or 40), as the settings screen's list stores it. */
    public static int getVibrate(Context aContext) {
        return Integer.parseInt(prefs(aContext).getString(KEY_VIBRATE, "10"));
    }

    public static void setVibrate(Context aContext, String aValue) {
        prefs(aContext).edit().putString(KEY_VIBRATE, aValue).commit();
    }

    /** "Granted", "Denied", or "Silence" when the user asked not to be asked again; empty if never asked. */
    public static String getPermissionState(Context aContext, String aPermission) {
        return prefs(aContext).getString(KEY_PERMISSION_PREFIX + aPermission, "");
    }

    public static void setPermissionState(Context aContext, String aPermission, String aState) {
        prefs(aContext).edit().putString(KEY_PERMISSION_PREFIX + aPermission, aState).commit();
    }

    /** Kept in memory until writeBack. */
    public static void setLocaleSetting(String aCountry) {
        mLocale = aCountry;
    }

    /** Kept in memory until writeBack. */
    public static void setUIMode(int aMode) {
        mUIMode = aMode;
    }
}
