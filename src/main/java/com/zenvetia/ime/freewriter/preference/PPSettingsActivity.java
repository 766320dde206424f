/*
 * Runs the settings screen of a handwriting input method, built from a preference XML. The screen
 * binds its preferences to listeners, keeps their summaries in step with stored values, and
 * unlocks the full version through an activation-code screen or an in-app purchase. onCreate binds
 * the widgets and reads stored values. onResume rebuilds the input-method summary, then either
 * gets a Google account (permission request or account picker) or runs the license check, whose
 * outcome comes back as messages to mHandler. mHandler and the purchase callbacks write license
 * state into Settings and the static Const.isLiteVersion flag, then refresh the unlock preference.
 * onPause writes the check-box states back, and the feedback path mails device details with a
 * collected log file.
 */
package com.zenvetia.ime.freewriter.preference;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.zenvetia.billing.displayPurchase.BillingModel;
import com.zenvetia.billing.util.IabHelper;
import com.zenvetia.billing.util.IabResult;
import com.zenvetia.billing.util.Purchase;
import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.License_register;
import com.zenvetia.ime.freewriter.Manager;
import com.zenvetia.ime.freewriter.PermissionHelper;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.ValidChecker;
import com.zenvetia.ime.freewriter.manual.HelpActivity;
import com.zenvetia.ime.freewriter.manual.PrivacyPolicyActivity;
import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.ppbasicsupport.MyExceptionHandler;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class PPSettingsActivity extends PreferenceActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Intent extra key holding a crash-report file path. When onCreate finds a non-empty path
     * under this key, it opens the crash-report dialog for that file.
     */
    public static final String CRASH_REPORT = "IME_CRASH_REPORT";
    private static final boolean UIMODE_ENABLE = false;
    private static final boolean GRAYOUT = false;
    /**
     * Dialog id for showDialog. onCreateDialog builds the about dialog for this id, and the OK
     * button removes it so the next showDialog builds it again with current version text.
     */
    private static final int DLG_ABOUT = 1004;
    /**
     * Request code for the License_register screen. A RESULT_OK under this code makes
     * onActivityResult post message 106 (registered) to mHandler.
     */
    private static final int REQUEST_CODE_FOR_UNLOCK = 10001;
    private static String TAG = "PPSettingsActivity";
    private CheckBoxPreference mKeySoundPref = null;
    /**
     * Static, so it is shared by every instance of this activity. onCreate assigns it again each
     * time before onPause, updateWidgets or sendFeedback read it.
     */
    private static CheckBoxPreference mAutoSpacePref;
    private Preference mInputMethodPref = null;
    private ListPreference mVibratePref = null;
    private ListPreference mUIModePref = null;
    /**
     * UI 鍵盤風格
     */
    private ListPreference mKeyboardStylePref = null;
    /**
     * Unlock preference. updateUnlockPref, mHandler and onCreate change its enabled state and
     * summary to match the license mode.
     */
    private Preference mUnlockPref = null;
    private Preference mPrivacyPolicyPref = null;
    private Preference mAboutPref = null;
    private Preference mHelpPref = null;
    private Preference mFeedbackPref = null;
    /**
     * Kept in a field so that showPermissionSilencePrompt builds and shows a new dialog only when
     * none is already showing.
     */
    private AlertDialog mPermissionSilenceDialog;
    /**
     * Created by initBilling when a purchase starts. Every activity result goes to it first, and
     * it is disposed either in onActivityResult after it consumes a result or in onDestroy.
     */
    private IabHelper mBillingHelper = null;
    private AlertDialog mCrashReportDialog = null;
    /**
     * Becomes true when onCreate finds GET_ACCOUNTS already granted, or when onResume sends its
     * own request. After that, a later onResume that still lacks the grant shows the silence
     * prompt instead of asking again.
     */
    private boolean mBoolConfirmOnce = false;

    /**
     * Builds the unlock summary as a prefix plus the license state. When Const.isLiteVersion is
     * false, mode 4 adds the purchase text and mode 1 adds the activation-code text, and both
     * disable the preference. In lite mode the not-yet text is added. In non-lite mode with any
     * other mode value, only the prefix is shown and the preference stays enabled.
     */
    private void updateUnlockPref() {
        // Opens the Settings singleton on the default shared preferences so getActiveLicenseMode
        // can read it. The releaseInstance at the end of the method closes it again.
        Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(this));
        boolean lIsLiteVersion = Const.isLiteVersion;
        int lActiveLicenseMode = Settings.getActiveLicenseMode(this);

        String mUnlockPrefSummary = getString(R.string.setting_ac_summary) + " : ";

        // Enables the preference first, so only the two unlocked branches leave it disabled.
        mUnlockPref.setEnabled(true);

        if (!lIsLiteVersion) {
            if (lActiveLicenseMode == 4) {
                // 已購買解鎖
                mUnlockPrefSummary += getString(R.string.unlocked_by_purchase);
                mUnlockPref.setEnabled(false);
            }
            else if (lActiveLicenseMode == 1) {
                // 已啟碼解鎖
                mUnlockPrefSummary += getString(R.string.unlocked_by_activation_code);
                mUnlockPref.setEnabled(false);
            }
        }
        else {
            mUnlockPrefSummary += getString(R.string.unlocked_not_yet);
        }
        mUnlockPref.setSummary(mUnlockPrefSummary);
        Settings.releaseInstance();
    }

    /**
     * Receives license outcomes from ValidChecker.isValid, which checkValid passes this handler
     * to, and from the unlock flows. The codes are 103 (purchased), 106 (activation code), 28
     * (network timeout, logged only) and 101 (fall back to lite). Any other code is ignored.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 103:
                    // Valid Paid Version
                    PPLog.debugLog(TAG, "******** MSG_IS_PAID_VERSION : 這是正式版, 所以可以使用所有的正式版功能");

                    // For a purchase, the first Google account name is stored in upper case as the
                    // registered account. With no Google account, the stored account is left
                    // unchanged.
                    String eMail = "";
                    AccountManager accountManager = AccountManager.get(PPSettingsActivity.this);
                    Account[] eMailAccounts = accountManager.getAccountsByType("com.google");
                    if (eMailAccounts != null && eMailAccounts.length > 0) {
                        PPLog.debugLog(TAG, "eMailAccounts[0]=" + eMailAccounts[0].name);
                        eMail = eMailAccounts[0].name;
                        eMail = eMail.toUpperCase();
                        Settings.setAccount(PPSettingsActivity.this, eMail);
                    }
                    // A full license clears the evaluation count, records mode 4 and the
                    // activation date, and clears the lite flag. updateUnlockPref then reads mode
                    // 4 back and shows the purchase text.
                    BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FULL;
                    Settings.setEvaluationCount(PPSettingsActivity.this, 0);
                    Settings.setActiveLicenseMode(PPSettingsActivity.this, 4);
                    Const.isLiteVersion = false;
                    Settings.setCurrentDate(PPSettingsActivity.this, Utility.getActivationDateInfo());
                    updateUnlockPref();
                    mUnlockPref.setEnabled(false);
                    break;
                case 106:
                    // Valid Registered Version
                    PPLog.debugLog(TAG, "******** MSG_IS_REGISTERED_VERSION : 這是啟動碼版本, 所以可以使用所有的正式版功能");
                    // Same license flags as the purchase case, but the mode is 1 and no activation
                    // date is stored.
                    BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FULL;
                    Settings.setEvaluationCount(PPSettingsActivity.this, 0);
                    Settings.setActiveLicenseMode(PPSettingsActivity.this, 1);
                    Const.isLiteVersion = false;

                    // sendEmptyMessage(106) from onActivityResult carries no data, so getData
                    // gives an empty bundle and both getString calls return null. Only non-empty
                    // values overwrite the stored account and serial code.
                    Bundle bundle = msg.getData();
                    if(null != bundle) {
                        String activecode = bundle.getString("ActiveCode");
                        String account = bundle.getString("EMail");

                        if(null != account && !account.isEmpty()) {
                            Settings.setAccount(PPSettingsActivity.this, account);
                        }

                        if(null != activecode && !activecode.isEmpty()) {
                            Settings.setProductSNCode(PPSettingsActivity.this, activecode);
                        }
                    }

                    updateUnlockPref();
                    mUnlockPref.setEnabled(false);

                    break;

                case 28:
                    PPLog.debugLog(TAG, "******** MSG_NETWORK_CONNECT_TIMEOUT");
                    // Nothing to do for this.
                    break;
                case 101:
                    // Change to Lite version
                    PPLog.debugLog(TAG, "Setting Page, check billing / activation total fail, change to Lite version");
                    // Switches to lite in memory only; the stored license mode is not touched.
                    // Because isLiteVersion is now true, updateUnlockPref shows the not-yet text,
                    // and the preference is enabled so the user can unlock.
                    Const.isLiteVersion = true;
                    BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FREE;
                    updateUnlockPref();
                    mUnlockPref.setEnabled(true);
                    break;
            }
        }
    };

    /**
     * Handles request code 101, the storage request made by the feedback preference. If granted,
     * the feedback email is composed straight away; if denied, a toast explains the need. The
     * GET_ACCOUNTS request (code 103) gets no handling here; onResume checks the grant again on
     * its next run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendFeedback(PPSettingsActivity.this, null);
                } else {
                    // The toast is skipped while the activity is finishing, because a result can
                    // arrive as the screen closes.
                    if (!isFinishing()) {
                        Toast.makeText(getApplicationContext(), String.format(getString(R.string.PermissionRequestContentExternalStorageWrite), Utility.getAPPName(getApplicationContext())),
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * The billing helper sees every result first. Whether or not it consumes the result, the same
     * switch runs afterwards. Code 104 is the account picker, the unlock code is the activation
     * screen, and anything else goes to super. When the helper has consumed a result, it is then
     * disposed and cleared, so the next purchase attempt builds a new helper in initBilling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        boolean consumed = false;
        if (mBillingHelper != null) {
            consumed = mBillingHelper.handleActivityResult(requestCode, resultCode, data);
        }
        if (!consumed) {
            // handle other activity results...(not related to handling a billing purchase)
            switch (requestCode) {
                case 104:
                    // Account picker
                    if (resultCode == RESULT_OK) {
                        PPLog.debugLog("Tester20180302", "data = " + data);
                        checkValid();
                        updateUnlockPref();
                    }
                    else {
                        // Cancelling the picker closes the screen. The isFinishing check in
                        // onResume stops the picker from being launched again during that close.
                        finish();
                    }
                    break;

                case REQUEST_CODE_FOR_UNLOCK:
                    if( resultCode == RESULT_OK ) {
                        mHandler.sendEmptyMessage(106);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
        if (consumed) {
            switch (requestCode) {
                case 104:
                    // Account picker
                    if (resultCode == RESULT_OK) {
                        PPLog.debugLog("Tester20180302", "data = " + data);
                        checkValid();
                        updateUnlockPref();
                    }
                    else {
                        finish();
                    }
                    break;

                case REQUEST_CODE_FOR_UNLOCK:
                    if( resultCode == RESULT_OK ) {
                        mHandler.sendEmptyMessage(106);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }

            // Disposing can throw if an asynchronous helper operation is still running. The
            // exception is only printed, and the field is cleared either way.
            if (mBillingHelper != null) {
                try {
                    mBillingHelper.dispose();
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
                mBillingHelper = null;
            }
        }
    }


    /**
     * Composes a support email. The body holds the current settings, device and screen details,
     * the state of four permissions and, for one package variant, license details. A collected log
     * is written to external storage and attached along with the optional photoPath file. The
     * intent is tried first with a fixed mail package, then with any handler, and last as a plain
     * text-only ACTION_SEND. Every path that completes returns true.
     */
    public boolean sendFeedback(Context context, String photoPath /* = null */) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        boolean isContactsPermissionAuthorized = true;
        boolean isVoicePermissionAuthorized = true;
        boolean isStoragePermissionAuthorized = true;
        boolean isPhoneStatePermissionAuthorized = false;
        boolean isSaveFileSuccess = false;

        // The log is gathered here, before generateLogFile writes it out further down.
        LogCollector logCollector = new LogCollector(PPSettingsActivity.this);
        logCollector.collect();

        String[] recipients = {};
        String device_Os_vserion_Code = Build.VERSION.SDK;
        String device_Os_vserion_Release = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String app_Package_Name = getPackageName();

        //check device's screen size.
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Screen diagonal in inches, from pixels divided by dpi on each axis. Example: 1080 px at
        // 440 xdpi gives 2.45 in, and 2340 px at 440 ydpi gives 5.32 in, so sqrt(6.03 + 28.28) ≈
        // 5.86 in.
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        int dpi = dm.densityDpi;

        String subject = "";
        String body;
        String summary = getString(R.string.setting_pp_ime_feedback_summary);
        // Reads live preference widgets, so onCreate must have bound them. mInputMethodPref is
        // bound only in onResume, so this method needs onResume to have run first.
        String keyboardSound = mKeySoundPref.getTitle()+": "+mKeySoundPref.isChecked();
        String vibrate = mVibratePref.getTitle()+": "+mVibratePref.getSummary();
        String autoSpace = mAutoSpacePref.getTitle()+": "+mAutoSpacePref.isChecked();

        String[] fullscreen_mode_list = getResources().getStringArray(R.array.setting_fullscreen_mode_list);
        String[] grid_mode_list = getResources().getStringArray(R.array.setting_grid_mode_list);
        // The stored handwriting modes are used as indexes into the two resource arrays, so the
        // stored values must be within those arrays' bounds.
        String handWritingGridMode = getString(R.string.setting_handwriting_grid_recog_title) + ": "+grid_mode_list[HWSettings.getWritingPadMode()];
        String handWritingwMultiMode = getString(R.string.setting_handwriting_multi_recog_title) + ": "+fullscreen_mode_list[HWSettings.getFullScreenMode()];
        String ime_setting = mInputMethodPref.getTitle()+": "+mInputMethodPref.getSummary();
        body = summary + keyboardSound + "\n" + vibrate + "\n"  + autoSpace + "\n" + handWritingGridMode + "\n" + handWritingwMultiMode + "\n" + ime_setting +"\n\n";
        body = body + "App PackageName: " + app_Package_Name + "\n"+ "OS vserion Code: "+ device_Os_vserion_Code + "\n" + "OS vserion Release: "+ device_Os_vserion_Release + "\n" + "model: " + model + "\n" + "manufacturer: " + manufacturer + "\n" + "screenInches: " + screenInches + "\n" + "dpi: " + dpi + "\n";
        body = body + "Use FullScreen HandWriteInput? " + Settings.getUseFullScreen(PPSettingsActivity.this) + "\n";

        isSaveFileSuccess = false;

        // Each permission is only checked, and recorded as granted or denied in the body; nothing
        // is requested here.
        int iHasPermission = 0;
        iHasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        if(iHasPermission == PackageManager.PERMISSION_GRANTED) {
            isContactsPermissionAuthorized = true;
        }
        else {
            isContactsPermissionAuthorized = false;
        }

        iHasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (iHasPermission == PackageManager.PERMISSION_GRANTED) {
            isVoicePermissionAuthorized = true;
        } else {
            isVoicePermissionAuthorized = false;
        }

        iHasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if(iHasPermission == PackageManager.PERMISSION_GRANTED) {
            isPhoneStatePermissionAuthorized = true;
        }
        else {
            isPhoneStatePermissionAuthorized = false;
        }

        iHasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(iHasPermission == PackageManager.PERMISSION_GRANTED) {
            isStoragePermissionAuthorized = true;
        }
        else {
            isStoragePermissionAuthorized = false;
        }

        body = body + "Access Accounts : ";
        if (isContactsPermissionAuthorized) {
            body = body + "granted\n";
        } else {
            body = body + "denied\n";
        }

        body = body + "lBoolVoiceInput : ";
        if (isVoicePermissionAuthorized) {
            body = body + "granted\n";
        } else {
            body = body + "denied\n";
        }

        body = body + "Read Phone State(SI) : ";
        if (isPhoneStatePermissionAuthorized) {
            body = body + "granted\n";
        } else {
            body = body + "denied\n";
        }
        body = body + "Write External Storage : ";
        if (isStoragePermissionAuthorized) {
            body = body + "granted\n";
        } else {
            body = body + "denied\n";
        }

        // License details go into the body only when the package name contains this substring.
        if(getPackageName().contains("com.zenvetia.ime.freewriter.play")){
            body = body + "\n is Lite Version ? "+ Const.isLiteVersion;
            body = body +"\n register Account = "+Settings.getAccount(PPSettingsActivity.this);
            body = body +"\n register Date = "+Settings.getCurrentDate(PPSettingsActivity.this);
            body = body +"\n register Mode = "+Settings.getActiveLicenseMode(PPSettingsActivity.this);
        }

        PackageInfo pInfo = null;
        ApplicationInfo applicationInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }

        String appName = "", appVersion = "";
        appVersion = pInfo.versionName;
        int iVersionCode = pInfo.versionCode;
        String strVersionCode = Integer.toString(iVersionCode);
        appName = (String) getPackageManager().getApplicationLabel(applicationInfo);
        String iBuildTime = Utility.getBuildTime(PPSettingsActivity.this);
        long dv = System.currentTimeMillis();
        Date df = new java.util.Date(dv);
        // hh is the 12-hour field, so morning and evening times can produce the same text.
        String lDateTime = (String) DateFormat.format("yyyy-MM-dd hh:mm:ss", df);
        String lAppNameVersion = "appName: " + appName + " appVersion: " + appVersion + "." + iBuildTime + "." + strVersionCode + " date: " + lDateTime;
        subject = lAppNameVersion;
        String aEmailAddress = getString(R.string.setting_pp_ime_feedback_email);

        String file_name = "";
        String file_path = "";
        // Turns the timestamp into a file name by changing the space to an underscore and dropping
        // colons and dashes, giving the shape yyyyMMdd_hhmmss.txt in the external storage root.
        file_name = lDateTime.replace(" ", "_").replace(":", "").replace("-", "");
        file_path = Environment.getExternalStorageDirectory().toString() + File.separator + file_name + ".txt";
        String Question = "Preface" + "\n" + "Preface line 2";
        // If the write fails, the file does not exist and the existence check below leaves it out
        // of the attachments.
        isSaveFileSuccess = logCollector.generateLogFile(Question, file_path);


        recipients = new String[]{aEmailAddress};
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        emailIntent.setType("text/plain");

        File attachment = null;
        if (photoPath != null && !photoPath.isEmpty()) {
            attachment = new File(photoPath);
        }

        if (attachment != null && attachment.exists()) {
            uris.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? FileProvider.getUriForFile(PPSettingsActivity.this,
                    getString(R.string.file_provider_freewriter),
                    attachment) : Uri.parse("file://" + photoPath));
        }

        attachment = new File(file_path);
        if (attachment != null && attachment.exists()) {
            uris.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? FileProvider.getUriForFile(PPSettingsActivity.this,
                    getString(R.string.file_provider_freewriter),
                    attachment) : Uri.parse("file://" + file_path));
        }

        // EXTRA_STREAM is added only when at least one attachment exists.
        if (!uris.isEmpty()) {
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        emailIntent.setPackage("com.google.android.gm");
        emailIntent.setType("*/*");
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // From here on, isSaveFileSuccess means a chooser was started, not that the log file was
        // saved.
        if (Utility.isIntentAvailable(context, emailIntent)) {
            context.startActivity(Intent.createChooser(emailIntent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            isSaveFileSuccess = true;
        }
        else {
            // Clearing the package widens the match to any app that accepts the multi-send intent.
            emailIntent.setPackage(null);
            if (Utility.isIntentAvailable(context, emailIntent)) {
                context.startActivity(Intent.createChooser(emailIntent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                isSaveFileSuccess = true;
            }
        }

        // Last resort: a single text-only send with no attachments. It starts only if something
        // resolves the intent; otherwise nothing is shown.
        if (!isSaveFileSuccess) {
            final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,  subject);
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            sendIntent.setType("text/plain");
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (getPackageManager().resolveActivity(sendIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                startActivity(sendIntent); //use start Activity
            }
        }
        return true;
    }

    /**
     * 初始 In-App Billing Service
     * 連結 Google 服務
     */
    private void initBilling() {
        // Without a Google account, the user gets a toast and is sent to the account settings, and
        // no billing starts. Otherwise a non-cancelable progress dialog is shown, the helper is
        // set up, and on success the purchase flow for freewriter_license is launched. A failed
        // setup just dismisses the dialog.
        if (!Utility.isExistGoogleAccount(this)) {
            PPLog.debugLog("Tester20180306", "PPSettingsActivity, L647 using Toast");

            if (!isFinishing()) {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.main_no_google_account_warning),
                        Toast.LENGTH_LONG).show();
                Utility.invokeAccountSettingActivity(this);
            }
        } else {
            final ProgressDialog mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            String base64EncodedPublicKey = getString(R.string.billing_publickey);
            // The helper is built from the public key in resources and kept in mBillingHelper for
            // onActivityResult and onDestroy.
            mBillingHelper = new IabHelper(this, base64EncodedPublicKey);
            mBillingHelper.enableDebugLogging(true);
            final String GooglePlayPayLoad = getString(R.string.google_play_pay_load);
            mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult aResult) {
                    PPLog.debugLog(TAG, "******** onIabSetupFinished, aResult.isSuccess() = " + aResult.isSuccess());
                    if (!aResult.isSuccess()) {
                        // Oh noes, there was a problem.
                        PPLog.debugLog(TAG, "Problem setting up In-app Billing: " + aResult);
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    } else {
                        // Handles the purchase outcome. An already-owned item (response 7) is
                        // settled by checking the local payment file, regenerating it when needed.
                        // A fresh purchase of freewriter_license generates the file. Either way, a
                        // zero result posts message 103 to mHandler.
                        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                            public void onIabPurchaseFinished(IabResult aResult, Purchase aPurchase) {
                                // Each outcome first closes the progress dialog opened before
                                // setup.
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                if (aResult.isFailure()) {
                                    // 7: item already owned
                                    if (aResult.getResponse() == 7) {
                                        // 物件已經購買
                                        PPLog.debugLog(TAG, "******** 物件已經購買 already owned");
                                        int lResult = 0;
                                        // Internal data directory, ending in a separator, where
                                        // the native calls read and write the payment file.
                                        String lInternalDirectoryPath = getApplicationInfo().dataDir + File.separator;

                                        String eMail = "";
                                        // Where the account comes from depends on the API level:
                                        // Utility.getGoogleAccounts on API 23 and above,
                                        // AccountManager directly below that. With no account, the
                                        // callback returns without changing license state.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            ArrayList<String> tempEamilArray_List = new ArrayList<String>();
                                            eMail = "";
                                            Utility.getGoogleAccounts(PPSettingsActivity.this, tempEamilArray_List);
                                            if (tempEamilArray_List.isEmpty()){
                                                // do nothing
                                                return;
                                            } else {
                                                eMail = tempEamilArray_List.get(0);
                                                eMail = eMail.toUpperCase();
                                            }
                                        } else {
                                            AccountManager accountManager = AccountManager.get(PPSettingsActivity.this);
                                            Account[] eMailAccounts = accountManager.getAccountsByType("com.google");

                                            PPLog.debugLog("Tester20180302", "PPSettingsActivity L 664, eMailAccounts.length = " + eMailAccounts.length);
                                            if (eMailAccounts != null && eMailAccounts.length > 0) {
                                                eMail = eMailAccounts[0].name;
                                                eMail = eMail.toUpperCase();
                                            } else {
                                                // do nothing
                                                return;
                                            }
                                        }

                                        // A zero result means the existing payment file was
                                        // accepted. Any other value is handled below.
                                        lResult = JNISDK_LITE.VerifyPaymentFile(lInternalDirectoryPath.getBytes(), eMail.getBytes(), 10);
                                        PPLog.debugLog(TAG, "******** IAB, verifypayment result = " + lResult);
                                        if (lResult != 0) {
                                            if (lResult == -309) {
                                                // 帳號錯誤: 不更動資料, 重新檢查購買狀態
                                                PPLog.debugLog(TAG, "20180907, 帳號錯誤, 資料都先不要動, 重新檢查購買狀態, 此時是已經購買/啟用了嗎? " + Const.isLiteVersion);
                                                // Restarts the whole flow recursively, with a new
                                                // helper, progress dialog and purchase launch, and
                                                // leaves the stored state as it is.
                                                initBilling();
                                                return;
                                            } else {
                                                // Any other verify failure rebuilds the file with
                                                // the app's own package and the fixed SKU. A zero
                                                // result from that reaches the 103 branch below.
                                                lResult = JNISDK_LITE.GeneratePaymentFile(lInternalDirectoryPath.getBytes(), getPackageName().getBytes(),
                                                        "freewriter_license".getBytes(), eMail.getBytes());
                                            }
                                        }
                                        if (lResult == 0) {
                                            mHandler.sendEmptyMessage(103);
                                            return;
                                        }
                                    } else {
                                        PPLog.debugLog(TAG, "**** TrivialDrive Error: Error purchasing: " + aResult);
                                    }
                                } else {
                                    PPLog.debugLog(TAG, "******** 物件 " + aPurchase.getSku() + " 購買 成功");
                                    // Purchases of any other SKU are only logged.
                                    if (aPurchase.getSku().equals("freewriter_license")) {
                                        int lResult = 0;
                                        String lInternalDirectoryPath = getApplicationInfo().dataDir + File.separator;

                                        String eMail = "";
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            ArrayList<String> tempEamilArray_List = new ArrayList<String>();
                                            eMail = "";
                                            Utility.getGoogleAccounts(PPSettingsActivity.this, tempEamilArray_List);
                                            if (tempEamilArray_List.isEmpty()){
                                                // do nothing
                                                return;
                                            } else {
                                                eMail = tempEamilArray_List.get(0);
                                                eMail = eMail.toUpperCase();
                                            }
                                        } else {
                                            AccountManager accountManager = AccountManager.get(PPSettingsActivity.this);
                                            Account[] eMailAccounts = accountManager.getAccountsByType("com.google");

                                            PPLog.releaseLog("Tester20180302", "PPSettingsActivity L 706, eMailAccounts.length = " + eMailAccounts.length);
                                            if (eMailAccounts != null && eMailAccounts.length > 0) {
                                                PPLog.debugLog(TAG, "eMailAccounts[0]=" + eMailAccounts[0].name);
                                                eMail = eMailAccounts[0].name;
                                                eMail = eMail.toUpperCase();
                                            } else {
                                                // do nothing
                                                return;
                                            }
                                        }

                                        // Here the package name and SKU come from the purchase
                                        // record, not from constants.
                                        lResult = JNISDK_LITE.GeneratePaymentFile(lInternalDirectoryPath.getBytes(), aPurchase.getPackageName().getBytes(),
                                                aPurchase.getSku().getBytes(), eMail.getBytes());
                                        PPLog.debugLog(TAG, "******** IAB, GeneratePaymentFile result = " + lResult);
                                        if (lResult == 0) {
                                            mHandler.sendEmptyMessage(103);
                                            return;
                                        }
                                    }
                                }
                            }
                        };

                        try {
                            // 101 is given to the helper as the request code for this flow, and
                            // the result comes back through onActivityResult. Exceptions from the
                            // launch are logged and otherwise ignored.
                            mBillingHelper.launchPurchaseFlow(PPSettingsActivity.this, "freewriter_license", 101,
                                    mPurchaseFinishedListener, GooglePlayPayLoad);
                        } catch (Exception exception) {
                            PPLog.debugLog(TAG, "launchPurchaseFlow failed", exception);
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens the activation-code screen for a result. A RESULT_OK back under
     * REQUEST_CODE_FOR_UNLOCK marks the app as registered through mHandler.
     */
    private void invoke_activation() {
        Intent intent = new Intent();
        intent.setClass(PPSettingsActivity.this, License_register.class);
        startActivityForResult(intent, REQUEST_CODE_FOR_UNLOCK);
    }

    private void createListPreferenceDialog() {
        // 加購與啟碼輸入對話盒
        int licenseMode = Utility.getLicenseCheckMechanism(this);
        if (licenseMode == 3) {
            final String[] unlock_mechanism_choice = getResources().getStringArray(R.array.unlock_mechanism_choice);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setItems(unlock_mechanism_choice, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The item positions must match the order of unlock_mechanism_choice: 0 is
                    // activation, 1 is purchase.
                    switch (which) {
                        case 0:
                            invoke_activation();
                            break;
                        case 1:
                            initBilling();
                            break;
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        else if(licenseMode == 2) {
            invoke_activation();
        }
        else if(licenseMode == 1) {
            initBilling();
        }
    }

    /**
     * Hands mHandler to ValidChecker. The outcome arrives as handler messages, and the callers
     * here ignore the returned boolean.
     */
    private boolean checkValid() {
        return ValidChecker.isValid(this, mHandler);

    }

    @SuppressWarnings({ "deprecation" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the crash handler as the default for every thread of the process, not just this
        // activity.
        Thread.setDefaultUncaughtExceptionHandler( new MyExceptionHandler(this) );
        // The XML must be loaded before any findPreference call below.
        addPreferencesFromResource(R.xml.settings);

        Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(this));
        Settings.releaseInstance();

        mBoolConfirmOnce = false;
        // Runtime permissions exist only from API 23. Without GET_ACCOUNTS a request (code 103)
        // goes out through PermissionHelper with its own prompt texts; with it, the onResume
        // request is marked as unnecessary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isContactsPermissionAuthorized = false;
            isContactsPermissionAuthorized = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                    == PackageManager.PERMISSION_GRANTED;

            //Check to see if we have permission or not
            if (!isContactsPermissionAuthorized) {
                PermissionHelper.requestPermissions(this, new String[]{
                                Manifest.permission.GET_ACCOUNTS},
                        103,
                        this.getString(R.string.buttonTitlePermissionGranted),
                        this.getString(R.string.buttonTitlePermissionDenied), R.drawable.hw_notify, new String[] {String.format(
                                this.getString(R.string.promptWithoutReadContactsPermission), Utility.getAPPName(this))});
            } else {
                mBoolConfirmOnce = true;
            }
        }

        PreferenceScreen parentPreferenceScreen = getPreferenceScreen();
        mKeySoundPref = (CheckBoxPreference) parentPreferenceScreen.findPreference(getString(R.string.setting_sound_key));
        mVibratePref = (ListPreference) parentPreferenceScreen.findPreference(getString(R.string.setting_vibrate_key));
        int selected;
        // The summary shows the title matching the stored value. For example, "25" maps to index
        // 2, the third entry of array_vibrate_title.
        selected = getVibratePrefIndex(String.valueOf(mVibratePref.getValue()));
        String[] vibrateEntries = getResources().getStringArray(R.array.array_vibrate_title);
        String vibrateSumary = vibrateEntries[selected];
        mVibratePref.setSummary(vibrateSumary);
        // Updates the summary and the Settings copy on each change. Returning true lets the
        // ListPreference store the new value as well.
        mVibratePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object object) {
                int selected = getVibratePrefIndex(String.valueOf(object));
                String[] vibrateEntries = getResources().getStringArray(R.array.array_vibrate_title);
                String vibrateSumary = vibrateEntries[selected];
                preference.setSummary(vibrateSumary);
                Settings.setVibrate(getApplicationContext(), String.valueOf(object));
                return true;
            }
        });
        mAboutPref = parentPreferenceScreen.findPreference(getString(R.string.setting_pp_ime_about_key));
        PackageInfo pInfo = null;
        ApplicationInfo applicationInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }
        String appName = "", appVersion = "";
        appVersion = pInfo.versionName;
        int iVersionCode = pInfo.versionCode;
        String strVersionCode = Integer.toString(iVersionCode);
        appName = (String) getPackageManager().getApplicationLabel(applicationInfo);
        String iBuildTime = Utility.getBuildTime(PPSettingsActivity.this);
        // The version text has the form versionName.buildTime.versionCode, inserted into the about
        // summary format.
        String aboutSummary = String.format(getString(R.string.setting_pp_ime_about_summary), appVersion + "." + iBuildTime + "." + strVersionCode);
        mAboutPref.setSummary(aboutSummary);
        mAboutPref.setOnPreferenceClickListener(new PPAboutPrefOnPreferenceClickListener());

        mUnlockPref = parentPreferenceScreen.findPreference(getString(R.string.setting_ac_key));
        // The official variant removes the unlock preference from the help category, which is
        // looked up by its title string. Other variants get the click handler, and are disabled at
        // once if already unlocked by purchase or activation code.
        if (Utility.getApplicationVersionInfo(this) == Const.FREEWRITER_OFFICIAL) {
            // for [Official]
                PreferenceCategory category_help = (PreferenceCategory) parentPreferenceScreen.findPreference(getString(R.string.setting_help_title));
            if (category_help != null) {
                category_help.removePreference(mUnlockPref);
            }
        }
        else {
            // for [Paid Version]
            if(!Const.isLiteVersion && (Settings.getActiveLicenseMode(this) == 4 || Settings.getActiveLicenseMode(this) == 1)) {
                mUnlockPref.setEnabled(false);
            }
            mUnlockPref.setOnPreferenceClickListener(new PPUnlockPrefOnPreferenceClickListener());
        }

        mPrivacyPolicyPref = parentPreferenceScreen.findPreference(getString(R.string.setting_privacy_policy_key));
        mPrivacyPolicyPref.setOnPreferenceClickListener(new PPPrivacyPolicyPrefOnPreferenceClickListener());

        mHelpPref = parentPreferenceScreen.findPreference(getString(R.string.setting_pp_ime_help_key));
        mHelpPref.setOnPreferenceClickListener(new PPHelpPrefOnPreferenceClickListener());
        mFeedbackPref = parentPreferenceScreen.findPreference(getString(R.string.setting_pp_ime_feedback_key));
        mFeedbackPref.setOnPreferenceClickListener(new PPFeedbackPrefOnPreferenceClickListener());

        // UI 鍵盤風格
        mKeyboardStylePref = (ListPreference) parentPreferenceScreen.findPreference(getString(R.string.setting_pp_ime_keyboard_style_key));
        mKeyboardStylePref.setOnPreferenceChangeListener(new PPKeyboardStyleOnPreferenceChangeListener());
        // This Settings instance stays open until onDestroy releases it. onPause writes to it and
        // updateWidgets reads from it in the meantime.
        Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        Settings.setLocaleSetting(getResources().getConfiguration().locale.getCountry());

        // Removes the two preferences if their intents resolve to no activity.
        updatePreference(parentPreferenceScreen, getString(R.string.setting_handwriting_key));
        updatePreference(parentPreferenceScreen, getString(R.string.setting_ac_key));
        // The check boxes are set from Settings, not from the values the preference framework
        // stored on its own.
        mKeySoundPref.setChecked(Settings.getKeySound(getApplicationContext()));
        mAutoSpacePref = (CheckBoxPreference) parentPreferenceScreen.findPreference(getString(R.string.setting_space_key));
        mAutoSpacePref.setChecked(Settings.getAutoSpace(getApplicationContext()));

        updateWidgets();
        Intent intent = getIntent();

        // A crash-report path passed in the launch intent opens the report prompt over the
        // settings screen.
        if (intent != null) {
            String aCrashReportPath = intent.getStringExtra(CRASH_REPORT);
            if (aCrashReportPath != null && !aCrashReportPath.isEmpty()) {
                showCrashReportDialog(this, aCrashReportPath);
            }
        }
    }

    /**
     * Maps the four allowed stored values 0, 10, 25 and 40 to positions 0 to 3 of
     * array_vibrate_title. Any other number falls back to 0, and a non-numeric string makes
     * Integer.valueOf throw NumberFormatException.
     */
    private int getVibratePrefIndex(String aKeyValue) {
        int lIndex = 0;
        switch (Integer.valueOf(aKeyValue)) {
            case 0:
                lIndex = 0;
                break;
            case 10:
                lIndex = 1;
                break;
            case 25:
                lIndex = 2;
                break;
            case 40:
                lIndex = 3;
                break;
        }
        return lIndex;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @SuppressWarnings({ "unused", "deprecation" })
    @Override
    protected void onResume() {
        super.onResume();

        // HWSettings is opened here so its static enable flags can be read, and it is released
        // after updateWidgets.
        HWSettings.getInstance(this, getWindowManager());

        PreferenceScreen parentPreference = getPreferenceScreen();
        int lCount = parentPreference.getPreferenceCount();

        PPLog.debugLog(TAG, "child preference count = " + lCount);

        String summary = "";
        // summary is still empty at this point, so English always comes first, with each later
        // entry joined by " + ".
        if (summary.isEmpty()) {
            summary += getString(R.string.ime_settings_english);
        }
        else {
            summary += " + " + getString(R.string.ime_settings_english);
        }

        // In a Japanese environment the handwriting entry uses the Japanese label, and the four
        // Chinese input methods are left out.
        boolean lBoolJapan = Utility.isJapanEnv(this);

        if (HWSettings.mEnableHandWriteIM) {
            if(lBoolJapan) {
                summary += " + " + getString(R.string.ime_settings_jpn_handwriting);
            }
            else {
                summary += " + " + getString(R.string.ime_settings_handwriting);
            }
        }

        if(!lBoolJapan) {
            if (HWSettings.mEnableZhuyinIM) {
                summary += " + " + getString(R.string.ime_settings_zhuyin);
            }
            if (HWSettings.mEnablePinyinIM) {
                summary += " + " + getString(R.string.ime_settings_pinyin);
            }
            if (HWSettings.mEnableCangjieIM) {
                summary += " + " + getString(R.string.ime_settings_cangjie);
            }

            if(HWSettings.mEnableQKCangjieIM) {
                summary += " + " + getString(R.string.ime_settings_qkcangjie);
            }
        }

        // Voice appears only when both the input-method setting and the Manager flag enable it.
        if (InputMethodSettingActivity.getSettingVoiceEnable(this) && Manager.Settings_Voice_Enable) {
            if (summary.isEmpty()) {
                summary += getString(R.string.setting_voice_title);
            }
            else {
                summary += " + " + getString(R.string.setting_voice_title);
            }
        }

        // Removes two fixed name strings from the finished summary.
        summary = summary.replaceAll("蒙恬", "");
        summary = summary.replaceAll("ZenveTia", "");

        mInputMethodPref = parentPreference.findPreference(getString(R.string.setting_ime_key));
        mInputMethodPref.setSummary(summary);

        updateWidgets();
        HWSettings.releaseInstance();


            // Google accounts visible to the app. Below API 23, or when any account is visible,
            // the code goes straight to the license check.
            AccountManager accountManager = AccountManager.get(PPSettingsActivity.this);
            Account[] eMailAccounts = accountManager.getAccountsByType("com.google");
            PPLog.releaseLog(TAG, "系統版本號碼 : " + Build.VERSION.SDK_INT);
            PPLog.releaseLog(TAG, "帳號 : " + eMailAccounts);
            if(eMailAccounts != null)
                PPLog.releaseLog(TAG, "帳號數量 : " + eMailAccounts.length);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (eMailAccounts == null || eMailAccounts.length ==0)){
            // permission check
            int iHasPermission = 0;
            iHasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
            PPLog.releaseLog(TAG, "帳號授權的結果 : " + iHasPermission);
            // Without the permission, the request is made once; after that a missing grant shows a
            // prompt whose closing ends the activity. Either way the license check is skipped this
            // time.
            if(iHasPermission != PackageManager.PERMISSION_GRANTED) {
                //We do not have permission, let's ask
                if(!mBoolConfirmOnce) {
                    mBoolConfirmOnce = true;
                    PermissionHelper.requestPermissions(this, new String[] {Manifest.permission.GET_ACCOUNTS}, 103,
                            this.getString(R.string.buttonTitlePermissionGranted),
                            this.getString(R.string.buttonTitlePermissionDenied), R.drawable.hw_notify,
                            new String[] {String.format(this.getString(R.string.promptWithoutReadContactsPermission), Utility.getAPPName(this))});
                }
                else {
                    showPermissionSilencePrompt();
                }
                return;
            }
            // Closing after the picker was cancelled: it is not asked again.
            if (isFinishing()) {
                return;
            }

            // Reached on API 23 or above when the permission is granted but no Google account is
            // visible. The picker's result comes back under code 104 in onActivityResult.
            PPLog.debugLog("Tester20180306", "PPSettingsActivity 調用 AccountPicker");

            // Filters to Google accounts and always shows the picker, even when there is only one
            // choice.
            Intent chooseAccountIntent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
            startActivityForResult(chooseAccountIntent, 104);
        }
        else {
            // Starts the license check, whose result comes back through mHandler. Until then the
            // summary shows the stored state.
            checkValid();
            updateUnlockPref();
        }
    }

    /**
     * Builds a fresh dialog whenever none is showing. The cancel button, back-cancel and any
     * dismiss all finish the activity, so this prompt ends the settings screen.
     */
    public void showPermissionSilencePrompt() {
        PPLog.releaseLog(TAG, "showPermissionGetAccountFailPrompt");
        if (mPermissionSilenceDialog == null || !mPermissionSilenceDialog.isShowing()) {
            createPermissionSilencePromptDialog();
            mPermissionSilenceDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PPSettingsActivity.this.finish();
                }
            });
            mPermissionSilenceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    PPSettingsActivity.this.finish();
                }
            });
            mPermissionSilenceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    PPSettingsActivity.this.finish();
                }
            });
            // show() is skipped while finishing, to avoid showing a window over a closing
            // activity.
            if (!isFinishing()) {
                mPermissionSilenceDialog.show();
            }
        }
    }

    private void createPermissionSilencePromptDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.setting_logo);
        // The format string takes the app name twice.
        builder.setMessage(String.format(this.getString(R.string.Com_Permission_GetAccount_Fail_Warning_Body), this.getString(R.string.app_name), this.getString(R.string.app_name)));
        builder.setTitle(getResources().getString(R.string.Com_Permission_GetAccount_Fail_Warning_Title));
        mPermissionSilenceDialog = builder.create();
    }

    /**
     * Asks whether to send the crash report. Send passes the file to sendFeedback as an
     * attachment. Decline or cancel deletes the file instead. Every choice clears
     * mCrashReportDialog and finishes the activity.
     */
    private void showCrashReportDialog(Context context, final String aPath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.com_crashlytics_CrashSubmissionPromptTitle);
        builder.setMessage(R.string.com_crashlytics_CrashSubmissionPromptMessage);
        builder.setPositiveButton(R.string.com_crashlytics_CrashSubmissionSendTitle, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                sendFeedback(PPSettingsActivity.this, aPath);
                arg0.dismiss();
                mCrashReportDialog = null;
                PPSettingsActivity.this.finish();
            }
        });
        builder.setNegativeButton(R.string.com_crashlytics_CrashSubmissionCancelTitle, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                File file = new File(aPath);
                if (file.exists()) {
                    boolean result = file.delete();
                    Log.d(TAG, "不回報, 檔案刪除結果 = " + result);
                }

                arg0.dismiss();
                mCrashReportDialog = null;
                PPSettingsActivity.this.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                File file = new File(aPath);
                if (file.exists()) {
                    boolean result = file.delete();
                    Log.d(TAG, "不回報, 檔案刪除結果 = " + result);
                }

                arg0.dismiss();
                mCrashReportDialog = null;
                PPSettingsActivity.this.finish();
            }
        });

        mCrashReportDialog = builder.create();
        mCrashReportDialog.show();
    }

    /**
     * Disposes a helper that onActivityResult has not already disposed, and releases the Settings
     * instance that onCreate left open.
     */
    @Override
    protected void onDestroy() {
        if (mBillingHelper != null) {
            try {
                mBillingHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }

        Settings.releaseInstance();
        super.onDestroy();
    }

    /**
     * Copies both check-box states into Settings, then writeBack saves them, so changes made on
     * screen survive leaving the page.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Settings.setKeySound(this, mKeySoundPref.isChecked());
        Settings.setAutoSpace(mAutoSpacePref.isChecked());

        Settings.writeBack();
    }

    /**
     * Removes the preference with this key if its intent matches no installed activity. Nothing
     * happens if the key is missing or the preference has no intent.
     */
    public void updatePreference(PreferenceGroup prefGroup, String key) {
        Preference p = prefGroup.findPreference(key);
        if (p == null) {
            return;
        }
        Intent intents = p.getIntent();
        if (intents != null) {
            PackageManager pm = getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(intents, 0);
            int listSize = list.size();
            if (listSize == 0) {
                prefGroup.removePreference(p);
            }
        }
    }

    private int getListPrefNumber(ListPreference clp) {
        // Position of the current value among the entries; findIndexOfValue gives -1 when the
        // value is not one of them.
        return clp.findIndexOfValue(clp.getValue());
    }

    /**
     * Pushes the auto-space check into Settings and sets the keyboard-style summary. The stored UI
     * style is used as an index into settings_keyboard_style_list, so it must be within that
     * array's bounds.
     */
    private void updateWidgets() {
        mKeySoundPref.setChecked(mKeySoundPref.isChecked());
        Settings.setAutoSpace(mAutoSpacePref.isChecked());
        mKeyboardStylePref.setSummary(String.format(getResources().getString(R.string.setting_pp_ime_keyboard_style_summary), getResources().getStringArray(R.array.settings_keyboard_style_list)[Settings.getUIStyle(this)]));
    }

    /**
     * Builds the about dialog for DLG_ABOUT: a centred text with the version string and build
     * year, an icon, a title and an OK button. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case DLG_ABOUT:
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DLG_ABOUT);
                    }
                };

                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);

                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                TextView buildMessage = new TextView(this);

                PackageInfo pInfo = null;
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e2) {
                    e2.printStackTrace();
                }
                // Same version format as the about summary in onCreate, plus the build year as a
                // second format argument.
                String appVersion = pInfo.versionName;
                int iVersionCode = pInfo.versionCode;
                String strVersionCode = Integer.toString(iVersionCode);
                String iBuildTime = Utility.getBuildTime(this);
                String iYear = Utility.getBuildYear(this);
                buildMessage.setText(String.format(getString(R.string.setting_handwriting_about), appVersion + "." + iBuildTime + "." + strVersionCode, iYear));
                buildMessage.setGravity(Gravity.CENTER);

                linearLayout.addView(buildMessage, layoutParam);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setIcon(R.drawable.setting_logo);
                builder.setCancelable(true);
                builder.setView(linearLayout);
                builder.setPositiveButton(android.R.string.ok, buttonListener);
                builder.setTitle(getResources().getString(R.string.setting_handwriting_about_title));

                AlertDialog d = builder.create();
                return d;
            default:
                return null;
        }
    }

    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent event) {
        return super.onKeyDown(aKeyCode, event);
    }

    @Override
    public boolean onKeyUp(int aKeyCode, KeyEvent event) {
        return super.onKeyUp(aKeyCode, event);
    }

    /**
     * Opens the about dialog through the activity's managed-dialog mechanism.
     */
    private final class PPAboutPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            showDialog(DLG_ABOUT);
            return true;
        }
    }

    /**
     * Starts the help screen in a new task and reports the click as handled.
     */
    private final class PPHelpPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(PPSettingsActivity.this, HelpActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
    }

    /**
     * On API 23 and above, a missing storage permission is requested with code 101 and the click
     * returns false. onRequestPermissionsResult composes the email once permission is granted.
     * Otherwise the feedback email is composed right away.
     */
    private final class PPFeedbackPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            boolean isStoragePermissionAuthorized = true;
            if (Build.VERSION.SDK_INT>=23) {
                int iHasPermission = 0;
                iHasPermission = ContextCompat.checkSelfPermission(PPSettingsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if(iHasPermission == PackageManager.PERMISSION_GRANTED) {
                    isStoragePermissionAuthorized = true;
                }
                else {
                    isStoragePermissionAuthorized = false;
                }
                if (!isStoragePermissionAuthorized) {
                    PermissionHelper.requestPermissions(PPSettingsActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101,
                            PPSettingsActivity.this.getString(R.string.criticalPermissionRequest),
                            String.format(PPSettingsActivity.this.getString(R.string.PermissionRequestContentExternalStorageWrite), Utility.getAPPName(PPSettingsActivity.this)), R.drawable.hw_notify,
                            new String[]{String.format(PPSettingsActivity.this.getString(R.string.promptWithoutExternalStoragePermission), Utility.getAPPName(PPSettingsActivity.this))});
                    return false;
                }
            }
            return sendFeedback(PPSettingsActivity.this, null);
        }
    }

    /**
     * Starts the privacy-policy screen in a new task; the click is reported as not handled.
     */
    private final class PPPrivacyPolicyPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(PPSettingsActivity.this, PrivacyPolicyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return false;
        }
    }

    /**
     * Opens the unlock choice, or goes straight to one unlock path, depending on the license-check
     * mechanism.
     */
    private final class PPUnlockPrefOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            createListPreferenceDialog();
            return false;
        }
    }

    // UI 鍵盤風格
    private final class PPKeyboardStyleOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        /**
         * The list value arrives as a String, is parsed to an int and stored as the UI style.
         * updateWidgets then refreshes the style summary from the new value.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            int keyboardStyle = Integer.parseInt((String) newValue);
            Settings.setUIStyle(PPSettingsActivity.this, keyboardStyle);
            updateWidgets();
            return true;
        }
    }

    /**
     * Parses the new value as an int, stores it as the UI mode and refreshes the widgets.
     */
    private final class PPUIModeOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Settings.setUIMode(Integer.parseInt((String) newValue));
            updateWidgets();
            return true;
        }
    }
}
