package com.zenvetia.ime.freewriter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;

import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Utility {
    private static final String TAG = "Utility";
    private static final String KEY_INSTALLED_VERSION_CODE = "installed_version_code";

    /** While true, CopyTo rewrites files that already exist; a missing file is always copied. */
    private static boolean mCopyToEnable = false;

    /** The edition, told by the package name: Const.FREEWRITER_PLAY, _CN, _WORLDPENSCAN or _OFFICIAL. */
    public static int getApplicationVersionInfo(Context context) {
        String packageName = context.getPackageName().toLowerCase();
        if (packageName.contains(Const.FREEWRITER_WORLDPENSCAN_PACKAGE)) {
            return Const.FREEWRITER_WORLDPENSCAN;
        } else if (packageName.startsWith(Const.FREEWRITER_PLAY_PACKAGE)) {
            return Const.FREEWRITER_PLAY;
        } else if (packageName.contains(Const.FREEWRITER_CN_PACKAGE)) {
            return Const.FREEWRITER_CN;
        }
        return Const.FREEWRITER_OFFICIAL;
    }

    /** True for the editions that stay lite until bought or activated: Play and China. */
    public static boolean isLiteVersion(Context context) {
        int edition = getApplicationVersionInfo(context);
        return edition == Const.FREEWRITER_PLAY || edition == Const.FREEWRITER_CN;
    }

    /** A bit mask: 1 for the Google Play check, 2 for an activation code. */
    public static int getLicenseCheckMechanism(Context context) {
        switch (getApplicationVersionInfo(context)) {
            case Const.FREEWRITER_PLAY:
                return 3;
            case Const.FREEWRITER_CN:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Whether the licence state lets every keyboard in: always in the worldpenscan edition; in the
     * lite editions once bought or activated. The official edition goes by its LVL result instead.
     */
    public static boolean isAllFunctionsEnabled(Context context) {
        if (getApplicationVersionInfo(context) == Const.FREEWRITER_WORLDPENSCAN) {
            return true;
        }
        return isLiteVersion(context) && !Const.isLiteVersion;
    }

    public static boolean isJapanEnv(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return "ja".equalsIgnoreCase(locale.getLanguage()) || "JP".equalsIgnoreCase(locale.getCountry());
    }

    public static void setCopyToEnable(boolean aEnable) {
        mCopyToEnable = aEnable;
    }

    public static int CopyTo(Context context, int aResId, String aFileName) {
        return CopyTo(context, new int[]{aResId}, aFileName, false);
    }

    /** With aCompare, an existing file whose size differs from the resource's is copied again. */
    public static int CopyTo(Context context, int aResId, String aFileName, boolean aCompare) {
        return CopyTo(context, new int[]{aResId}, aFileName, aCompare);
    }

    public static int CopyTo(Context context, int[] aResIds, String aFileName) {
        return CopyTo(context, aResIds, aFileName, false);
    }

    /**
     * Joins the raw resources, in order, into aFileName in the app's data folder. Returns 0 on
     * success or when nothing had to be copied, 1 on error.
     */
    private static int CopyTo(Context context, int[] aResIds, String aFileName, boolean aCompare) {
        File target = new File(context.getApplicationInfo().dataDir, aFileName);
        try {
            if (target.exists() && !mCopyToEnable) {
                if (!aCompare) {
                    return 0;
                }
                long length = 0;
                for (int resId : aResIds) {
                    try (InputStream in = context.getResources().openRawResource(resId)) {
                        while (in.read() >= 0) {
                            length++;
                        }
                    }
                }
                if (length == target.length()) {
                    return 0;
                }
            }
            byte[] buffer = new byte[8192];
            try (OutputStream out = new FileOutputStream(target)) {
                for (int resId : aResIds) {
                    try (InputStream in = context.getResources().openRawResource(resId)) {
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            PPLog.releaseLog(TAG, "CopyTo " + aFileName + " failed", e);
            target.delete();
            return 1;
        }
    }

    /** True once per installed version code: the first run of a new version replaces the data files. */
    public static boolean needReplaceFiles(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            PPLog.releaseLog(TAG, "needReplaceFiles", e);
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getInt(KEY_INSTALLED_VERSION_CODE, -1) == versionCode) {
            return false;
        }
        pref.edit().putInt(KEY_INSTALLED_VERSION_CODE, versionCode).commit();
        return true;
    }

    public static void getGoogleAccounts(Context context, ArrayList<String> aAccounts) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts != null) {
            for (Account account : accounts) {
                aAccounts.add(account.name);
            }
        }
    }

    public static boolean isExistGoogleAccount(Context context) {
        ArrayList<String> accounts = new ArrayList<String>();
        getGoogleAccounts(context, accounts);
        return !accounts.isEmpty();
    }

    /** Opens the system screen that adds a Google account. */
    public static void invokeAccountSettingActivity(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT);
        intent.putExtra(android.provider.Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isIntentAvailable(context, intent)) {
            context.startActivity(intent);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isIntentAvailable(Context context, Intent aIntent) {
        return !context.getPackageManager().queryIntentActivities(aIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static String getAPPName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    private static Date getBuildDate(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new Date(info.lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            return new Date(0);
        }
    }

    /** The date the installed build was last updated, as yyyyMMdd. */
    public static String getBuildTime(Context context) {
        return DateFormat.format("yyyyMMdd", getBuildDate(context)).toString();
    }

    public static String getBuildYear(Context context) {
        return DateFormat.format("yyyy", getBuildDate(context)).toString();
    }

    /** Now, in ms since the epoch, as a string. */
    public static String getActivationDateInfo() {
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * Asks the installed speech recognisers for their language details in an ordered broadcast;
     * aReceiver gets the answer, with aResultCode as the starting result code.
     */
    public static void offlineSpeechRecognitionDataExist(Context context, String aLanguage, int aResultCode, BroadcastReceiver aReceiver) {
        Intent intent = RecognizerIntent.getVoiceDetailsIntent(context);
        if (intent == null) {
            intent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        }
        if (aLanguage != null && !aLanguage.isEmpty()) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, aLanguage);
        }
        context.sendOrderedBroadcast(intent, null, aReceiver, null, aResultCode, null, null);
    }

    /** Opens the settings screen, which asks whether to send the crash report at aReportPath. */
    public static void showCrashReportDialog(Context context, String aReportPath, boolean aNewTask) {
        Intent intent = new Intent(context, PPSettingsActivity.class);
        intent.putExtra(PPSettingsActivity.CRASH_REPORT, aReportPath);
        if (aNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Deletes a crash report that has been dealt with. */
    public static void clearCrashLabel(Context context, String aReportPath) {
        if (aReportPath != null) {
            new File(aReportPath).delete();
        }
    }

    /** Drops every background callback in the view tree so that the drawables can be collected. */
    public static void unbindDrawables(View aView) {
        if (aView == null) {
            return;
        }
        if (aView.getBackground() != null) {
            aView.getBackground().setCallback(null);
        }
        if (aView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) aView;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
        }
    }
}
