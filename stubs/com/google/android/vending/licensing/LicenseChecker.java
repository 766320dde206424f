package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Play licensing client (LVL), which cannot be had here. It answers as
 * Google Play does for a user who has not bought the app: every check is refused with
 * Policy.NOT_LICENSED, later, on the main thread.
 */
public class LicenseChecker {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context aContext, Policy aPolicy, String aEncodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback aCallback) {
        mHandler.post(new Runnable() {
            public void run() {
                aCallback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    public synchronized void onDestroy() {
    }
}
