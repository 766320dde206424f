/*
 * Keeps the handwriting input settings in static fields that are loaded from the default
 * SharedPreferences and saved back to them. The first getInstance call builds the object; its
 * constructor runs initConfs, which reads every stored value and fills absent keys with defaults
 * taken partly from the time-zone ID and the screen size. Later getInstance calls only add to a
 * reference count, and releaseInstance drops the instance when that count reaches zero. Because
 * every field is static, the getters and setters work on whatever was last loaded or set, whether
 * or not an instance exists. Most setters change memory only; the kernel, HKSCS, PUA and
 * email-area setters also call writeBack, which commits all eighteen persisted fields at once.
 */
package com.zenvetia.ime.freewriter.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.zenvetia.ppbasicsupport.PPLog;

import java.util.TimeZone;

/**
 * <p>
 * The class contains default settings of the program. And we cannot create HWSetting instance
 * directly. We must call a public function called getInstance to get the instance. There
 * will be only one instance and it will be created at the first time we call getInstance.
 * </p>
 *
 * <p>
 * This implementation uses reference counting. The most basic functions
 * of reference counting are: getInstance, releaseInstance.
 * </p>
 *
 * <h3>Reference Counting Rules</h3>
 * <p>
 * 1. In the same process, once you call "getInstance" function, the mRefCount will increase 1.
 * </p>
 * <p>
 * 2. In the same process, once you call "releaseInstance" function, the mRefCount will decrease 1
 * </p>
 * <p>
 * 3. If mRefCount == 0, the instance is not in use, so mInstance is assigned null
 * and can be collected. If mRefCount != 0, the program will keep the instance.
 * </p>
 */
public class HWSettings {
    /**
     * The five input-method enable keys are read in initConfs into public fields but are not among
     * the values writeBack stores.
     */
    private static final String ANDPY_CONFS_ENABLE_HANDWRITE_KEY = "setting_ime_handwrite_key";
    private static final String ANDPY_CONFS_ENABLE_ZHUYIN_KEY = "setting_ime_zhuyin_key";
    private static final String ANDPY_CONFS_ENABLE_PINYIN_KEY = "setting_ime_pinyin_key";
    private static final String ANDPY_CONFS_ENABLE_CANGJIE_KEY = "setting_ime_cangjie_key";
    private static final String ANDPY_CONFS_ENABLE_QKCANGJIE_KEY = "setting_ime_qkcangjie_key";
    // Preference keys
    /**
     * Keypad sound
     */
    private static final String ANDPY_CONFS_KEYSOUND_KEY = "Sound";

    /**
     * Keypad vibrator
     */
    private static final String ANDPY_CONFS_VIBRATE_KEY = "Vibrate";

    /**
     * Fullwidth word
     */
    private static final String ANDPY_CONFS_WORDWIDTH_KEY = "Wordwidth";

    /**
     * IME user interface mode
     */
    private static final String ANDPY_CONFS_UIMODE_KEY = "UIMode";

    /**
     * Recognition result
     */
    private static final String ANDPY_CONFS_RECOGREL_KEY = "Recogresult";

    /**
     * Pencolor
     */
    private static final String ANDPY_CONFS_PENCOLOR_KEY = "Pencolor";

    /**
     * Writting delay
     */
    private static final String ANDPY_CONFS_WRITINGDELAY_KEY = "Writingdelay";

    /**
     * PenWidth
     */
    private static final String ANDPY_CONFS_PENWIDTH_KEY = "Penwidth";

    /**
     * Infinite delay
     */
    private static final String ANDPY_CONFS_INFINITEDELAY_KEY = "InfiniteDelay";

    /**
     * Large pad
     */
    private static final String ANDPY_CONFS_LARGEPAD_KEY = "UseLargePad";

    /**
     * FullScreen Multi recognition
     */
    private static final String ANDPY_CONFS_FULLSCREEN_MULTI_RECOG_KEY = "FullScreenMode";

    private static final String ANDPY_CONFS_ENABLE_MULTI_GRID_KEY = "WritingPadMode";

    private static final String ANDPY_CONFS_OVERLAP_WRITING_KEY = "overlap_writing_key";

    private static final String ANDPY_CONFS_HW_AREA_KEY = "hw_area_key";

    private static final String ANDPY_CONFS_HW_KERNEL_KEY = "hw_kernel_key";

    private static final String ANDPY_CONFS_SUPPLEMENT_HKSCS_KEY = "supplement_hksc_key";

    /**
     * Kernel ids run from 0 to 3; HW_KERNEL_SUPPORTED is their count and serves as the modulus in
     * setHwKernel.
     */
    public static final int HW_KERNEL_TRADITIONAL_CHINESE = 0;
    public static final int HW_KERNEL_JAPANESE = 1;
    public static final int HW_KERNEL_SIMPLIFIED_CHINESE = 2;
    public static final int HW_KERNEL_KOREAN = 3;
    public static final int HW_KERNEL_SUPPORTED = 4;

    private static final String ANDPY_CONFS_PUA_CONVERTER_KEY = "pua_converter_key";

    private static final String ANDPY_CONFS_SELECTED_EMAIL_AREA = "selected_email_area_key";
    // Tag for debug output
    private static String TAG = "HWSettings";

    /**
     * Raised by every getInstance call and lowered by every releaseInstance call; only a value of
     * exactly zero clears mInstance.
     */
    private static int mRefCount = 0;

    // HWSettings instance
    private static HWSettings mInstance = null;

    /**
     * Set by the constructor and replaced by each getter that takes a Context; while it is null,
     * writeBack does nothing.
     */
    private static SharedPreferences mSharedPref = null;

    /**
     * Fullwidth word
     */

    private static boolean mFullWordWidth;

    /**
     * IME user interface mode
     */
    private static int mUIMode;

    /**
     * Recognition result
     */
    private static int mRcognizeResult;

    /**
     * Pencolor
     */
    private static int mPenColor;

    /**
     * Writting delay
     */
    private static int mWriteDelay;

    /**
     * PenWidth
     */
    private static int mPenWidth;

    /**
     * AreaFinalCode_Korea
     */
    private static int HW_HANGUL = 2;
    /**
     * AreaFinalCode_Japan
     */
    private static int HW_JAPANESE = 1;
    /**
     * AreaFinalCode_Chinese
     */
    private static int HW_CHINESE = 0;

    /**
     * Modulus for setHwArea, matching the three area codes 0 to 2 above.
     */
    private static int HW_AREA_FINAL = 3;

    /**
     * Keypad sound
     */
    private static boolean mKeySound;

    /**
     * Keypad vibrator
     */
    private static boolean mVibrate;

    /**
     * Infinite delay
     */
    private static boolean mWaitWriting;

    /**
     * Use large writing pad
     */
    private static boolean mUseLargePad;

    /**
     * FullScreen Multi Recognition
     */
    private static int mFullScreenMode;

    /**
     * The default comes from getUseMultiGridDefault when no value is stored.
     */
    private static int mWritingPadMode;

    // Default enable on all platform
    public static boolean mEnableHandWriteIM = true;
    public static boolean mEnableZhuyinIM = true;
    public static boolean mEnablePinyinIM = true;
    public static boolean mEnableCangjieIM = true;
    public static boolean mEnableQKCangjieIM = true;

    /**
     * Stored by getInstance(Context, WindowManager) so that initConfs can measure the screen for
     * the default writing pad mode.
     */
    private static WindowManager mWindowManager = null;

    // Default Overlap Writing
    private static boolean mbEnableOverlapWriting = true;

    private static int mHwArea = HW_CHINESE; // For HW Engine area

    private static int mHwKernel = HW_KERNEL_TRADITIONAL_CHINESE; // For HW Engine kernel

    /**
     * Starts false, and that value is the fallback initConfs uses when the key is absent.
     */
    private static boolean mSupplementHKSCS;

    /**
     * The constructor sets this to true before initConfs, so an absent key loads as true.
     */
    private static boolean mPUAConverter;

    // Defaults to 1 when the user is located in Hong Kong
    private static int mSelectedEmailArea = 0;

    /**
     * mPUAConverter has to be set before initConfs runs, because initConfs uses its current value
     * as the fallback for the stored one.
     */
    protected HWSettings(SharedPreferences sharedPref) {
        PPLog.releaseLog(TAG, "HWSettings");
        mPUAConverter = true;
        mSharedPref = sharedPref;
        initConfs();
    }

    /**
     * The preferences argument is used only when the instance is created; every call, including
     * the first, adds one to the count, so the first call leaves it at 1.
     */
    private static HWSettings getInstance(SharedPreferences sharedPref) {
        PPLog.releaseLog(TAG, "getInstance");
        if (mInstance == null) {
            mInstance = new HWSettings(sharedPref);
        }
        mRefCount++;
        return mInstance;
    }

    public static HWSettings getInstance(Context context, WindowManager wm) {
        // The window manager is stored before the inner call so that initConfs sees it if the
        // instance is created now; if the instance already exists, only the stored reference
        // changes.
        mWindowManager = wm;
        return getInstance(
                PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static void setUIMode(int UIMode) {
        mUIMode = UIMode;
    }

    public static void setLocaleSetting(String language) {
        PPLog.releaseLog(TAG, "setLocaleSetting");
    }

    /**
     * Copies every persisted static field into one editor and commits it, so a setter that calls
     * this also saves any unsaved changes made by the memory-only setters.
     */
    public static void writeBack() {
        PPLog.releaseLog(TAG, "writeBack");
        if (mSharedPref != null) {
            SharedPreferences.Editor editorPref = mSharedPref.edit();
            editorPref.putBoolean(ANDPY_CONFS_KEYSOUND_KEY, mKeySound);
            editorPref.putBoolean(ANDPY_CONFS_VIBRATE_KEY, mVibrate);
            editorPref.putBoolean(ANDPY_CONFS_WORDWIDTH_KEY, mFullWordWidth);
            editorPref.putInt(ANDPY_CONFS_UIMODE_KEY, mUIMode);
            editorPref.putInt(ANDPY_CONFS_RECOGREL_KEY, mRcognizeResult);
            editorPref.putInt(ANDPY_CONFS_PENCOLOR_KEY, mPenColor);
            editorPref.putInt(ANDPY_CONFS_WRITINGDELAY_KEY, mWriteDelay);
            editorPref.putInt(ANDPY_CONFS_PENWIDTH_KEY, mPenWidth);
            editorPref.putBoolean(ANDPY_CONFS_INFINITEDELAY_KEY, mWaitWriting);
            editorPref.putBoolean(ANDPY_CONFS_LARGEPAD_KEY, mUseLargePad);
            editorPref.putInt(ANDPY_CONFS_FULLSCREEN_MULTI_RECOG_KEY, mFullScreenMode);
            editorPref.putInt(ANDPY_CONFS_ENABLE_MULTI_GRID_KEY, mWritingPadMode);
            editorPref.putBoolean(ANDPY_CONFS_OVERLAP_WRITING_KEY, mbEnableOverlapWriting);
            editorPref.putInt(ANDPY_CONFS_HW_AREA_KEY, mHwArea);
            editorPref.putInt(ANDPY_CONFS_HW_KERNEL_KEY, mHwKernel);
            editorPref.putBoolean(ANDPY_CONFS_SUPPLEMENT_HKSCS_KEY, mSupplementHKSCS);
            editorPref.putBoolean(ANDPY_CONFS_PUA_CONVERTER_KEY, mPUAConverter);
            editorPref.putInt(ANDPY_CONFS_SELECTED_EMAIL_AREA, mSelectedEmailArea);
            // commit writes synchronously and its boolean result is not checked.
            editorPref.commit();
        }
    }

    public static void releaseInstance() {
        PPLog.releaseLog(TAG, "releaseInstance");
        // Once the count reaches zero, the next getInstance builds a new object and reloads all
        // values from preferences; the static values stay in memory until then.
        mRefCount--;
        if (mRefCount == 0) {
            mInstance = null;
        }
    }

    /**
     * Splits the default time-zone ID on "/" and maps the first part, or for "Asia" the second
     * part, to a region code. For example, "Asia/Taipei" gives "TW", "US/Pacific" gives "US"
     * through contains, and an unmatched ID such as "Europe/London" comes back whole.
     */
    private static String convertIDToCode() {
        String retValue = TimeZone.getDefault().getID();
        String[] token = retValue.split("/");

        if (token[0].contains("ROC")) {
            return "TW";
        } else if (token[0].contains("Hongkong")) {
            return "HK";
        } else if (token[0].contains("PRC")) {
            return "CN";
        } else if (token[0].contains("Singapore")) {
            return "SG";
        } else if (token[0].contains("Asia")) {
            // An Asian zone missing from this list, such as "Asia/Tokyo", leaves the chain and
            // returns the full ID.
            if (token[1].contains("Taipei")) {
                return "TW";
            } else if (token[1].contains("Hong_Kong")) {
                return "HK";
            } else if (token[1].contains("Macao")) {
                return "HK";
            } else if (token[1].contains("Macau")) {
                return "HK";
            } else if (token[1].contains("Choibalsan")) {
                return "CN";
            } else if (token[1].contains("Chongqing")) {
                return "CN";
            } else if (token[1].contains("Harbin")) {
                return "CN";
            } else if (token[1].contains("Shanghai")) {
                return "CN";
            } else if (token[1].contains("Singapore")) {
                return "SG";
            } else if (token[1].contains("Kuala_Lumpur")) {
            	return "SG";
            }
        } else if (token[0].contains("America")
                || token[0].contains("US") || token[0].contains("Canada")) {
            return "US";
        }

        return retValue;
    }

    private void initConfs() {
        PPLog.releaseLog(TAG, "initConfs");

        // The location only decides the fallback values for the recognition result and the email
        // area; stored values always win.
        String location = convertIDToCode();
        PPLog.debugLog(TAG, "location = " + location);

        int type;
        // Default recognition result depends on location
        // TW = 0
        // CN, SG = 1
        // others = 2
        if (location == "TW") {
            // type is used only as the default for mRcognizeResult below: 0 for TW, 1 for CN or
            // SG, 2 otherwise.
            type = 0;
        } else if (location == "CN" || location == "SG") {
            type = 1;
        } else
            type = 2;

        if ("HK".equalsIgnoreCase(location)) {
            mSelectedEmailArea = 1;
        } else {
            mSelectedEmailArea = 0;
        }

        mKeySound = mSharedPref.getBoolean(ANDPY_CONFS_KEYSOUND_KEY, false);

        mVibrate = mSharedPref.getBoolean(ANDPY_CONFS_VIBRATE_KEY, true);

        mFullWordWidth = mSharedPref.getBoolean(ANDPY_CONFS_WORDWIDTH_KEY, false);

        mUIMode = mSharedPref.getInt(ANDPY_CONFS_UIMODE_KEY, 1);

        mRcognizeResult = mSharedPref.getInt(ANDPY_CONFS_RECOGREL_KEY, type);

        mPenColor = mSharedPref.getInt(ANDPY_CONFS_PENCOLOR_KEY, 3);

        mWriteDelay = mSharedPref.getInt(ANDPY_CONFS_WRITINGDELAY_KEY, 2);

        mPenWidth = mSharedPref.getInt(ANDPY_CONFS_PENWIDTH_KEY, 2);

        mWaitWriting = mSharedPref.getBoolean(ANDPY_CONFS_INFINITEDELAY_KEY, false);

        mUseLargePad = mSharedPref.getBoolean(ANDPY_CONFS_LARGEPAD_KEY, false);

        // The fallback is the current in-memory value, which is 0 on the first load because the
        // static int was never assigned.
        mFullScreenMode = mSharedPref.getInt(ANDPY_CONFS_FULLSCREEN_MULTI_RECOG_KEY,
                mFullScreenMode);

        mEnableHandWriteIM = mSharedPref.getBoolean(ANDPY_CONFS_ENABLE_HANDWRITE_KEY, true);
        mEnableZhuyinIM = mSharedPref.getBoolean(ANDPY_CONFS_ENABLE_ZHUYIN_KEY, true);
        mEnablePinyinIM = mSharedPref.getBoolean(ANDPY_CONFS_ENABLE_PINYIN_KEY, true);
        mEnableCangjieIM = mSharedPref.getBoolean(ANDPY_CONFS_ENABLE_CANGJIE_KEY, true);
        mEnableQKCangjieIM = mSharedPref.getBoolean(ANDPY_CONFS_ENABLE_QKCANGJIE_KEY, true);

        // With no window manager stored, this default is 0.
        int defaultPadMode = getUseMultiGridDefault(mWindowManager);
        mWritingPadMode = mSharedPref.getInt(ANDPY_CONFS_ENABLE_MULTI_GRID_KEY, defaultPadMode);

        PPLog.debugLog(TAG, "calling mOverlapWritingPref");
        mbEnableOverlapWriting = mSharedPref.getBoolean(ANDPY_CONFS_OVERLAP_WRITING_KEY, true);

        mHwArea = mSharedPref.getInt(ANDPY_CONFS_HW_AREA_KEY, HW_CHINESE);
        mHwKernel = mSharedPref.getInt(ANDPY_CONFS_HW_KERNEL_KEY, HW_KERNEL_TRADITIONAL_CHINESE);
        mSelectedEmailArea = mSharedPref.getInt(ANDPY_CONFS_SELECTED_EMAIL_AREA, mSelectedEmailArea);
        mSupplementHKSCS = mSharedPref.getBoolean(ANDPY_CONFS_SUPPLEMENT_HKSCS_KEY, mSupplementHKSCS);
        mPUAConverter = mSharedPref.getBoolean(ANDPY_CONFS_PUA_CONVERTER_KEY, mPUAConverter);

    }

    /**
     * Reloads the preferences from the given context, so it works without an instance; the
     * in-memory kernel is the fallback when the key is absent.
     */
    public static int getHwKernel(Context context) {
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        mHwKernel = mSharedPref.getInt(ANDPY_CONFS_HW_KERNEL_KEY, mHwKernel);
        return mHwKernel;
    }

    public static void setHwKernel(int value) {
        // The value wraps into 0 to 3, e.g. 5 becomes 1, and writeBack then commits every field,
        // not only the kernel.
        mHwKernel = value % HW_KERNEL_SUPPORTED;
        writeBack();
    }

    public static int getHwArea() {
        return mHwArea;
    }

    public static void setHwArea(int value) {
        // The value wraps into 0 to 2, e.g. 4 becomes 1; unlike setHwKernel, it is saved only by a
        // later writeBack.
        mHwArea = value % HW_AREA_FINAL;
    }

    public static boolean getOverlapWritingState() {
        return mbEnableOverlapWriting;
    }

    public static void setOverlapWritingState(boolean value) {
        mbEnableOverlapWriting = value;
    }

    public static int getUIMode() {
        return mUIMode;
    }

    public static boolean getKeySound() {
        return mKeySound;
    }

    public static void setKeySound(boolean value) {
        mKeySound = value;
    }

    public static boolean getVibrate() {
        return mVibrate;
    }

    public static void setVibrate(boolean value) {
        mVibrate = value;
    }

    public static boolean getFullWordWidth() {
        return mFullWordWidth;
    }

    public static void setFullWordWidth(boolean value) {
        mFullWordWidth = value;
    }

    public static int getRecognizeResult() {
        return mRcognizeResult;
    }

    public static void setRecognizeResult(int value) {
        mRcognizeResult = value;
    }

    public static int getPenColor() {
        return mPenColor;
    }

    public static void setPenColor(int value) {
        mPenColor = value;
    }

    public static int getWriteDelay() {
        return mWriteDelay;
    }

    public static void setWriteDelay(int value) {
        mWriteDelay = value;
    }

    public static int getPenWidth() {
        return mPenWidth;
    }

    public static void setPenWidth(int value) {
        mPenWidth = value;
    }

    public static boolean getWaitWriting() {
        return mWaitWriting;
    }

    public static void setWaitWriting(boolean value) {
        mWaitWriting = value;
    }

    public static boolean getUseLargePad() {
        return mUseLargePad;
    }

    public static void setUseLargePad(boolean value) {
        mUseLargePad = value;
    }

    /**
     * Follows the same pattern as getHwKernel: it replaces mSharedPref and falls back to the
     * in-memory value.
     */
    public static boolean getSupplementHKSCS(Context context) {
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        mSupplementHKSCS = mSharedPref.getBoolean(ANDPY_CONFS_SUPPLEMENT_HKSCS_KEY, mSupplementHKSCS);
        return mSupplementHKSCS;
    }

    public static void setSupplementHKSCS(boolean value) {
        mSupplementHKSCS = value;
        writeBack();
    }

    /**
     * The fallback is the in-memory value, which is true after the constructor has run.
     */
    public static boolean getPUAConverter(Context context) {
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        mPUAConverter = mSharedPref.getBoolean(ANDPY_CONFS_PUA_CONVERTER_KEY, mPUAConverter);
        return mPUAConverter;
    }

    public static void setPUAConverter(boolean value) {
        mPUAConverter = value;
        writeBack();
    }

    /**
     * Reads the stored area, so the HK-derived default from initConfs applies only until a value
     * has been saved.
     */
    public static int getSelectedEmailArea(Context context) {
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        mSelectedEmailArea = mSharedPref.getInt(ANDPY_CONFS_SELECTED_EMAIL_AREA, mSelectedEmailArea);
        return mSelectedEmailArea;
    }

    public static void setSelectedEmailArea(int value) {
        mSelectedEmailArea = value;
        writeBack();
    }

    public static void setFullScreenMode(int value) {
        mFullScreenMode = value;
    }

    public static int getFullScreenMode() {
        return mFullScreenMode;
    }

    public static void setWritingPadMode(int value) {
        mWritingPadMode = value;
    }

    public static int getWritingPadMode() {
        return mWritingPadMode;
    }

    /*
     * Returns 2 (multi grid) on screens larger than 5 inches, otherwise 0.
     */
    public static int getUseMultiGridDefault(WindowManager wm) {
        // A null window manager gives single-grid mode 0, the same result as a small screen.
        if (wm == null) {
            Log.d(TAG, "getUseMultiGridDefault wm==null");
            return 0;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Pixels divided by dpi gives inches in each direction, with float division because xdpi
        // is a float. For example, 1080x1920 at 480 dpi gives 2.25 and 4.0 inches, a diagonal of
        // about 4.59 inches, so the result is 0; 1200x1920 at 240 dpi gives a diagonal of about
        // 9.43 inches, so the result is 2.
        double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
        double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

        if (screenInches > 5) {
            return 2;
        } else {
            return 0;
        }
    }
}
