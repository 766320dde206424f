package com.zenvetia.ime.freewriter;

import android.content.Context;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.StrictPolicy;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;

/**
 * The official edition's Google Play licence check. Its result is stored for Settings.getLVLValid:
 * 1 when Google Play allows the app, 0 when it refuses.
 */
public class LVLChecker implements LicenseCheckerCallback {
    private static final String TAG = "LVLChecker";
    /** False while a check runs, so ValidChecker starts one at a time. */
    public static boolean mbCheckfinish = true;
    private final Context mContext;
    private LicenseChecker mChecker;

    public LVLChecker(Context aContext) {
        mContext = aContext;
    }

    public void checkLVL() {
        mbCheckfinish = false;
        mChecker = new LicenseChecker(mContext, new StrictPolicy(), mContext.getString(R.string.lvl_publickey));
        mChecker.checkAccess(this);
    }

    public void allow(int aReason) {
        finishCheck(1);
    }

    /** RETRY: Google Play could not be reached, so the last result stands. */
    public void dontAllow(int aReason) {
        finishCheck(aReason == Policy.RETRY ? Settings.getLVLValid(mContext) : 0);
    }

    public void applicationError(int aErrorCode) {
        finishCheck(0);
    }

    private void finishCheck(int aValid) {
        PPLog.releaseLog(TAG, "LVL result = " + aValid);
        Settings.setLVLValid(mContext, aValid);
        mChecker.onDestroy();
        mbCheckfinish = true;
    }
}
