/*
 * Works out whether the app runs as a paid, activation-code or free build, and reports the result
 * by sending one message code to a handler the caller gives. hasPurchased picks one of two paths
 * from the low bit of the license-check mechanism. The billing path first checks a native payment
 * file in the app data directory when stored dates are recent or the device is offline; otherwise
 * exeLVLThread asks Play billing for the inventory and then verifies, regenerates or deletes that
 * file. The activation path in doActiveCodeChecker matches the saved account against device
 * identities and tries a local license file. It then asks a license server on a worker thread and
 * returns the answer through mHandler. A shared instance keeps the caller's handler, the message
 * codes and a running flag that blocks overlapping checks, while Settings and a boolean in default
 * shared preferences keep each outcome.
 */
package com.zenvetia.billing.displayPurchase;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.zenvetia.billing.util.IabHelper;
import com.zenvetia.billing.util.IabResult;
import com.zenvetia.billing.util.Inventory;
import com.zenvetia.billing.util.Purchase;
import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.PPLicenseChecker;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.ppbasicsupport.DateTimeUtil;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.File;
import java.util.ArrayList;

public class BillingModel {

    /**
     * Stored only when getInstance creates the instance; mHandler and the translation-count
     * methods read it.
     */
    private static Activity mActivity = null;
    /**
     * Overwritten by every hasPurchased call, and set by doActiveCodeChecker if still null;
     * several Settings reads in the activation path use it rather than the context passed in.
     */
    private static Context mContext = null;

    public static BillingModel mInstance = null;

    /**
     * Process-wide license state; in this class it is only ever moved to FREE, in the
     * not-purchased block of the inventory callback.
     */
    public static LicenseEnum mLicenseVersion = LicenseEnum.FREE;
    /**
     * Handler that receives the single outcome message of a check; hasPurchased sets it, and every
     * reporting branch sends through it, so it must be set before any check path runs.
     */
    private Handler mAppHandler = null;

    public enum LicenseEnum {
        FREE,
        FULL
    }

    public static final int FREE_VERSION_RECOG_LIST_LIMIT = 300;

    private static final String FREE_VERSION_TRANS_COUNT_FILE = "TRANS_COUNT_FILE";
    private static final String TRANS_COUNT = "TRANS_COUNT";

    private static final String PURCHASED_RECORD_KEY = "PURCHASED_RECORD_KEY";
    /**
     * Message code for a confirmed purchase, supplied on each hasPurchased call.
     */
    private int mPaidVersionMsg = 0;
    /**
     * Message code for a confirmed activation code, supplied on each hasPurchased call.
     */
    private int mActiveCodeMsg = 0;
    private int mLeastOneDictMsg = 0;
    /**
     * Message code for the free outcome; hasPurchased resets it to 101 on every call.
     */
    private int mNoDictMsg = 101;
    /**
     * Re-entry guard: while true, hasPurchased returns without starting a check. The branches
     * below clear it before they report, and the activation worker thread clears it as its first
     * step.
     */
    private boolean mIsRunning = false;
    /**
     * Billing helper for the current inventory query; exeLVLThread disposes any earlier one before
     * creating a new one, and the query callback disposes and nulls it once results arrive.
     */
    private IabHelper mHelper;
    private int mChoosedActivateMode = 1;

    /**
     * Bundle keys that a udm_active_code message may carry; mHandler stores these values after a
     * successful server check.
     */
    public static final String ACTIVE_CODE = "ActiveCode";
    public static final String ACCOUNT = "EMail";

    /**
     * Returns the shared instance; the activity argument is kept only on the call that creates it,
     * so activities passed later are ignored.
     */
    public static BillingModel getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new BillingModel();
            mActivity = activity;
        }
        return mInstance;
    }

    /**
     * Starts a license check. It stores the handler and message codes, falls back to the first
     * activity when context is null, then runs the billing path or the activation path. The result
     * arrives later as one message on handler, or not at all when a check is already running.
     */
    public void hasPurchased(Handler handler, int active_code_msg,
                             int paid_version_msg, Context context) {
        mAppHandler = handler;
        mPaidVersionMsg = paid_version_msg;
        mActiveCodeMsg = active_code_msg;
        mNoDictMsg = 101;

        if(context==null){
            context = mActivity;
        }
        mContext = context;

        PPLog.debugLog("20150925Acme", "hasPurchased Check called, mIsRunning = " + mIsRunning);

        // The handler and codes are replaced before this guard, so a check already in progress
        // reports to the newest handler with the newest codes.
        if (mIsRunning == true)
            return;
        else
            mIsRunning = true;

        int getActiveMode = Settings.getActiveLicenseMode(context);//0:lite 1:active success,2:can't find new serial name,3:can't find old SN name 4:paid
        int MechanismForCheck = Utility.getLicenseCheckMechanism(context);


        PPLog.debugLog("Dev20180831","BillingModel.hasPurchased, getActiveMode = " + getActiveMode);
        PPLog.debugLog("Dev20180831","BillingModel.hasPurchased, MechanismForCheck = " + MechanismForCheck);
        PPLog.debugLog("Dev20180831","BillingModel.hasPurchased, Const.LicenseCheckMechanism.USE_LVL = 1");

        // MechanismForCheck is a bit mask: test the LVL bit with AND, not with equality
        if ((MechanismForCheck&1) != 0) {

            // Without a Google account the local file check is skipped and the inventory query
            // runs directly; the warning toast appears only when the stored mode is not 0 (lite).
            PPLog.debugLog("Dev20180831","******** CheckLVL");

            boolean google_account_exist = Utility.isExistGoogleAccount(context);

            if(google_account_exist == false){
                PPLog.releaseLog("Dev20180831","BillingModel.hasPurchased, Google Account NOT FOUND");

                if( getActiveMode != 0){
                    String message = context.getResources().getString(R.string.main_no_google_account_warning);
                    Toast.makeText(context, message,Toast.LENGTH_LONG).show();
                }
              exeLVLThread(context);
                return;
            }

            String setDate = Utility.getActivationDateInfo();
            // A null date, one shorter than 8 characters, or one containing "-" counts as 0, which
            // makes the date tests below fail.
            long valueOfSetDate = (setDate==null || setDate.length()<8 || setDate.contains("-")) == true ? 0 : Long.valueOf(setDate);

            String currentDate = Settings.getCurrentDate(context);
            long valueOfCurrentDate = (currentDate==null || currentDate.length()<8 || currentDate.contains("-")) == true ? 0 : Long.valueOf(currentDate);

            String getforceLVL = Settings.getForceLVLCheck(context);
            // A missing or empty force-check value counts as 0, which disables the force-window
            // test.
            long valueOfForceLVL = (getforceLVL == null || getforceLVL.isEmpty()) ? 0 : Long.valueOf(getforceLVL);

            // 86400000 is one day in milliseconds, so this window is 30 days: 2,592,000,000.
            long two_months_filter = 86400000L * 30;
            long diff_value = valueOfSetDate - valueOfCurrentDate;

            // The local file is checked when any of three holds. The set date may be 0 to
            // 2,591,999,999 ahead of the stored date (5,000,000,000 against 4,000,000,000 gives
            // 1,000,000,000, inside). It may be less than 86,400,000 at or after the force-check
            // value. Or there may be no network. If none holds, control goes straight to the
            // inventory query.
            if((valueOfSetDate!=0 && valueOfCurrentDate!=0 && diff_value<two_months_filter && diff_value>=0) ||
                    (valueOfSetDate!=0 && valueOfForceLVL!=0 && ((valueOfSetDate-valueOfForceLVL)<(86400000) && (valueOfSetDate-valueOfForceLVL)>=0)) ||
                    !Utility.isNetworkAvailable(context)){
                String path = context.getApplicationInfo().dataDir + File.separator;
                String getEmail = Settings.getAccount(context);
                PPLog.debugLog("Dev20180831","Saved Account after User Authorized : " + getEmail);

                String getHWID = "";
                String getAD = "";
                // The first Google account, upper-cased, is the identity the payment file is
                // verified against; with no account it stays empty and is still passed to the
                // native check.
                Account[] eMailAccounts = AccountManager.get(context).getAccountsByType("com.google");
                if (null != eMailAccounts && eMailAccounts.length > 0) {
                    PPLog.debugLog("Dev20180831","onQueryInventoryFinished, eMailAccounts[0]=" + eMailAccounts[0].name);
                    getAD = eMailAccounts[0].name;
                    getHWID = getAD.toUpperCase();
                }

                if(getHWID==null || getHWID.isEmpty()){
                    PPLog.releaseLog("Dev20180831","getHWID should not be null or empty");
                }

                PPLog.debugLog("Dev20180831","onQueryInventoryFinished, BillingModel/exeLVLThread, mContext = "
                        + mContext + " context = " + context);

                // Native check of the payment file in the data directory; 0 means verified, and
                // the switch below only names the other codes for the log.
                int getRTN =JNISDK_LITE.VerifyPaymentFile(path.getBytes(), getHWID.getBytes(), 10);
                String SDK_Msg = "unknown";
                switch(getRTN){
                    case 0:
                        SDK_Msg = " no error ";
                        break;
                    case -309:
                        SDK_Msg = " account error ";
                        break;
                    case -308:
                        SDK_Msg = " file error ";
                        break;
                    case -203:
                        SDK_Msg = " verify error ";
                        break;
                    case -303:
                        SDK_Msg = " memory allocate error ";
                        break;
                }

                PPLog.debugLog("Dev20180831","BillingModel.hasPurchased, check local record : " +
                        "getRtnCode = " + getRTN + ", errMsg = " + SDK_Msg);

                //success
                if (getRTN == 0 ) {
                    // Verified locally: clear the guard, report paid and set the purchased flag;
                    // the stored dates are left as they are.
                    mIsRunning = false;
                    mAppHandler.sendEmptyMessage(mPaidVersionMsg);
                    savePurchasedRecord(context);
                    return;
                }
                else if( valueOfSetDate!=0 && valueOfForceLVL!=0 &&
                        (valueOfSetDate-valueOfForceLVL)<(86400000) &&
                        (valueOfSetDate-valueOfForceLVL)>=0
                        ){

                    // The file check failed but the set date lies inside the force window, so the
                    // stored mode decides: 4 reports paid, 0 reports free, and any other mode
                    // sends no message. A failure outside this window drops through to the
                    // inventory query.
                    mIsRunning = false;
                    int ActiveMode = Settings.getActiveLicenseMode(context);
                    PPLog.releaseLog("Dev20180504","cannot check file? just check internal flag:"+ActiveMode);
                    if (ActiveMode == 4) {
                        mAppHandler.sendEmptyMessage(mPaidVersionMsg);
                    }else if(ActiveMode == 0){
                        mAppHandler.sendEmptyMessage(mNoDictMsg);
                    }
                    return;
                }





            }
            // Reached when none of the three conditions held, or when the local check failed
            // outside the force window.
            PPLog.releaseLog("Dev20180831","BillingModel.hasPurchased, Check local record : failed, checkLVL(Check billing record via Internet connection)");
            //Step2. Check billing record via Internet connection
            exeLVLThread(context);

        } else {  // Activation code flow

            PPLog.releaseLog("Dev20180831","BillingModel.hasPurchased, Check Activation Code");
            doActiveCodeChecker(context);

        }
    }

    /**
     * Asks Play billing for the purchase and rebuilds local state from the answer. Setup and the
     * inventory query both run asynchronously and nest one inside the other, so this method
     * returns before any result is known.
     */
    private void exeLVLThread(Context context) {

        if (mHelper != null)
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e1) {
                e1.printStackTrace();
            }
        // Only one helper is live at a time; a failure while disposing the previous one is only
        // printed.
        mHelper = null;
        // the public key is stored in the resources
        String base64EncodedPublicKey = context.getString(R.string.billing_publickey);
        // create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(context, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                PPLog.releaseLog("Dev20180831","BillingModel.exeLVLThread, isSuccess() = " + result.isSuccess());
                // When setup fails, the method returns without sending any message.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    PPLog.debugLog("Dev20180831", "BillingModel.exeLVLThread, IAB Fail");
                    return;
                }

                final ArrayList<String> moreSkus = new ArrayList<String>();
                try {
                    mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        // called when query complete
                        public void onQueryInventoryFinished(IabResult aResult,
                                                             Inventory aInventory) {


                            PPLog.releaseLog("Dev20180831","BillingModel.exeLVLThread, queryInventoryAsync done");
                            // The helper is disposed as soon as results arrive and before they are
                            // used, so the next exeLVLThread call starts from a null helper.
                            if (mHelper != null)
                                try {
                                    mHelper.dispose();
                                } catch (IabHelper.IabAsyncInProgressException e) {
                                    e.printStackTrace();
                                }
                            mHelper = null;

                            PPLog.debugLog("Dev20180831", "BillingModel.exeLVLThread, aInventory = " + aInventory);
                            // A missing inventory is reported as free without changing any stored
                            // setting.
                            if (aInventory == null) {
                                mIsRunning = false;
                                mAppHandler.sendEmptyMessage(mNoDictMsg);
                                return;
                            }

                            PPLog.debugLog("Dev20180831","******** onQueryInventoryFinished, IabResult = " + aResult);
                            PPLog.debugLog("Dev20180831","******** onQueryInventoryFinished, aInventory = " + aInventory);
                            PPLog.debugLog("Dev20180831","******** onQueryInventoryFinished, moreSkus.size = " + moreSkus.size());

                            String context_path = context.getApplicationInfo().dataDir
                                    + File.separator;

                            String ad_googlenet = "";;
                            Account[] eMailAccounts = AccountManager.get(context).getAccountsByType("com.google");
                            if (null != eMailAccounts && eMailAccounts.length > 0) {
                                PPLog.debugLog("20151008Acme","onQueryInventoryFinished, eMailAccounts[0]=" + eMailAccounts[0].name);
                                ad_googlenet = eMailAccounts[0].name;
                            }
                            // Same identity rule as the local check in hasPurchased: the first
                            // Google account upper-cased, or an empty string.
                            String getHWID = ad_googlenet.toUpperCase();
                            PPLog.debugLog("Dev20180831","BillingModel.exeLVLThread, System Default Account,  getHWID = " + getHWID);

                            // Step1. determine if it had been purchased
                            if (aInventory.hasPurchase("freewriter_license")) {

                                // Play confirms the purchase; the local payment file is now
                                // checked against the current identity.
                                PPLog.releaseLog("Dev20180831","BillingModel.exeLVLThread, Google Play response : user has paid ");

                                // Has a key
                                int getRtnCode = JNISDK_LITE.VerifyPaymentFile(
                                        context_path.getBytes(),
                                        getHWID.getBytes(), 10);
                                String SDK_Msg = "unknown";
                                switch (getRtnCode) {
                                    case 0:
                                        SDK_Msg = " no error ";
                                        break;
                                    case -309:
                                        SDK_Msg = " account error ";
                                        break;
                                    case -308:
                                        SDK_Msg = " file error ";
                                        break;
                                    case -203:
                                        SDK_Msg = " verify error ";
                                        break;
                                    case -303:
                                        SDK_Msg = " memory allocate error ";
                                        break;
                                    default:
                                        break;
                                }

                                PPLog.debugLog("Dev20180831","BillingModel.exeLVLThread, use " + getHWID + " account to check record, " +
                                        "getRtnCode = " + getRtnCode + ", errMsg = " + SDK_Msg);

                                // Step which the processing complete, notity the waiting process
                                if (getRtnCode == 0) {
                                    // Verified: store the current date so hasPurchased can trust
                                    // the local file within its 30-day window, report paid, and
                                    // clear any pending force-check value.
                                    mIsRunning = false;
                                    // For check billing over one month
                                    String currentTime = Utility.getActivationDateInfo();

                                    Settings.setCurrentDate(context, currentTime);
                                    mAppHandler.sendEmptyMessage(mPaidVersionMsg);
                                    savePurchasedRecord(context);
                                    Settings.setForceLVLCheck(context, "");// clear the forced check date once verified

                                    PPLog.debugLog("Dev20180907",
                                            "檢查 本機 的購買記錄成功 !");

                                    return;
                                }
                                // Check later
                                else if (getRtnCode == -308 ||
                                        getRtnCode == -203) {

                                    PPLog.debugLog("Dev20180907",
                                            "找不到 本機 的購買記錄 或者校驗發生錯誤 !");

                                    // File error (-308) or verify error (-203): the file is
                                    // rebuilt from the purchase with GeneratePaymentFile. A return
                                    // of 0 reports paid as in the verified case. With no purchase
                                    // object, or when generation fails, control leaves this branch
                                    // and reaches the not-purchased block below, which deletes the
                                    // file and resets to free.
                                    mIsRunning = false;
                                    Purchase myPurchase = aInventory.getPurchase("freewriter_license");


                                    PPLog.debugLog("Dev20180907",
                                            "檢查購買紀錄是否有目前的軟體 ? " + myPurchase);


                                    // The purchase's package name, the product id and the identity
                                    // are written into the new payment file.
                                    if (myPurchase != null) {
                                        int output = JNISDK_LITE.GeneratePaymentFile(
                                                context_path.getBytes(),
                                                myPurchase.getPackageName().getBytes(),
                                                "freewriter_license".getBytes(), getHWID.getBytes());

                                        PPLog.debugLog("Dev20180907",
                                                "加密購買紀錄, value = " + output);

                                        if(output == 0) {
                                            String currentTime = Utility.getActivationDateInfo();
                                            Settings.setCurrentDate(context, currentTime);

                                            mAppHandler.sendEmptyMessage(mPaidVersionMsg);
                                            savePurchasedRecord(context);
                                            Settings.setForceLVLCheck(context, "");

                                            PPLog.debugLog("Dev20180907",
                                                    "加密 本機 的購買記錄成功 !");

                                            return;
                                        }else{
                                            PPLog.debugLog("Dev20180907",
                                                    "掉下去了 1 !");
                                        }

                                    }
                                    PPLog.debugLog("Dev20180907",
                                            "掉下去了 2 !");
                                }
                                else if (getRtnCode == -309) {

                                    // Account error (-309): Play's answer is taken over the file,
                                    // and the file is regenerated for the current identity. With
                                    // no purchase object, control falls through to the
                                    // not-purchased block.
                                    PPLog.releaseLog("Dev20180831",
                                            "BillingModel.exeLVLThread, use default account to check record, but the accounts mismatch, maybe it has been changed");
                                    mIsRunning = false;
                                    Purchase myPurchase = aInventory.getPurchase("freewriter_license");

                                    PPLog.debugLog("Dev20180907",
                                            "帳號發生錯誤, 檢查購買紀錄 : " + myPurchase);

                                    if (myPurchase == null) {
                                        PPLog.releaseLog("Dev20180504","get account failure, billing check failure, what can we do? Old expected : became lite version");
                                    } else {
                                        // Now the account may has been changed comparison to check date. We still believe what google play say
                                        int output = JNISDK_LITE.GeneratePaymentFile(
                                                context_path.getBytes(),
                                                myPurchase.getPackageName().getBytes(),
                                                "freewriter_license".getBytes(), getHWID.getBytes());

                                        PPLog.debugLog("Dev20180907",
                                                "帳號發生錯誤, 加密購買紀錄 : " + output);

                                        if(output == 0) {
                                            String currentTime = Utility.getActivationDateInfo();
                                            Settings.setCurrentDate(context, currentTime);

                                            mAppHandler.sendEmptyMessage(mPaidVersionMsg);
                                            savePurchasedRecord(context);
                                            Settings.setForceLVLCheck(context, "");

                                            PPLog.debugLog("Dev20180907",
                                                    "帳號發生錯誤, 加密購買紀錄完成!");

                                            return;
                                        }else{
                                            // Generation failed but the purchase is confirmed, so
                                            // paid is still reported. A force-check value of the
                                            // current Unix time plus 86,400,000 is stored for the
                                            // force-window test in hasPurchased.
                                            PPLog.releaseLog("Dev20180504","generate billing record failure, yet billing confirmed, this case was missed here before");
                                            mIsRunning = false;

                                            // check the billing record again after one day
                                            String forceCheck=Long.toString(DateTimeUtil.getCurrentUnixTime() + 86400000);
                                            Settings.setForceLVLCheck(context, forceCheck);
                                            mAppHandler.sendEmptyMessage(mPaidVersionMsg);

                                            PPLog.debugLog("Dev20180907",
                                                    "加密購買紀錄發生錯誤!, 但是確定有購買");

                                            return;
                                        }

                                    }
                                }
                                else{
                                    // Not special case, check later
                                    mIsRunning = false;
                                    // check the billing record again after one day
                                    String forceCheck = Long.toString(DateTimeUtil.getCurrentUnixTime() + 86400000);
                                    // Any other return code: store a force-check value one day
                                    // ahead, then let the stored mode decide (4 paid, 0 free, any
                                    // other mode sends no message).
                                    Settings.setForceLVLCheck(context, forceCheck);
                                    int ActiveMode = Settings.getActiveLicenseMode(context);

                                    PPLog.debugLog("Dev20180907",
                                            "記憶體配置發生問題, 檢查 Preference 條目 = " + ActiveMode);

                                    if (ActiveMode == 4) {
                                        mAppHandler.sendEmptyMessage(mPaidVersionMsg);
                                    }else if(ActiveMode == 0){
                                        mAppHandler.sendEmptyMessage(mNoDictMsg);
                                    }
                                    return;
                                }
                            }
                            // Step3. if it was not purchased yet
                            {
                                // Remove current invalid file
                                PPLog.releaseLog("Dev20180831",
                                        "BillingModel.exeLVLThread, Google Play response \"Not paid\" / or Error ");
                                // Not purchased, or reached by fall-through when the file could
                                // not be rebuilt. It deletes the local file and clears account,
                                // serial code, mode and stored date, so later checks start from
                                // the free state.
                                mIsRunning = false;
                                final File targetFile = new File(context_path
                                        + "lite2.dat");
                                targetFile.delete();

                                Settings.setAccount(context, "");
                                Settings.setProductSNCode(context, "");
                                Settings.setActiveLicenseMode(context, 0);
                                Settings.setCurrentDate(context, "");

                                mLicenseVersion = LicenseEnum.FREE;
                                mAppHandler.sendEmptyMessage(mNoDictMsg);
                                clearPurchasedRecord(context);
                            }
                        }

                        // True when the inventory holds a purchase whose SKU is custom_code
                        // followed by any entry of purchaseItem; a null inventory or an empty
                        // array gives false.
                        private boolean hasPurchased(
                                String[] purchaseItem,
                                Inventory inventory, String custom_code) {
                            if (inventory != null) {
                                for (int i = 0; i < purchaseItem.length; i++) {
                                    if (inventory.hasPurchase(custom_code
                                            + purchaseItem[i])) {
                                        return true;
                                    }
                                }
                            }
                            return false;
                        }
                    });
                } catch (Exception e) {
                    // A failure to start the query is handled like an unexpected verify code: a
                    // force-check value one day ahead, then the stored mode decides.
                    e.printStackTrace();
                    PPLog.releaseLog("BillingModel", "queryInventoryAsync failed", e);
                    mIsRunning = false;

                    // check the billing record again after one day
                    String forceCheck=Long.toString(DateTimeUtil.getCurrentUnixTime() + 86400000);
                    Settings.setForceLVLCheck(context, forceCheck);
                    int ActiveMode = Settings.getActiveLicenseMode(context);

                    PPLog.debugLog("Dev20180907",
                            "檢查購買紀錄時發生例外, 檢查 Preference 條目 = " + ActiveMode);

                    if (ActiveMode == 4) {
                        mAppHandler.sendEmptyMessage(mPaidVersionMsg);
                    }else if(ActiveMode == 0){
                        mAppHandler.sendEmptyMessage(mNoDictMsg);
                    }

                }
            }
        });
    }

    /**
     * Handles internal messages. The no-argument Handler constructor binds it to the looper of the
     * thread that creates the instance, so results posted from the activation worker thread are
     * processed on that thread, where the toasts are shown.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 25 reruns the billing query with the stored activity, or with the stored
            // context when there is no activity.
            if (msg.what == 25) {
                if (mActivity != null)
                    exeLVLThread(mActivity);
                else if (mContext != null)
                    exeLVLThread(mContext);
            } else if (msg.what == 26) {
                // Code 26 reports free without changing stored settings.
                PPLog.debugLog("Dev20180907",
                        "mHandler 收到 CHECK_FAIL 訊息. 變更為 Lite 版本 : " + msg.arg1);

                mAppHandler.sendEmptyMessage(mNoDictMsg);
            } else if (msg.what == R.id.udm_active_code) {


                // Result of the server activation check, with the server's value in arg1; the
                // activity is preferred over the stored context.
                Context context = mActivity != null ? mActivity : mContext;

                // Only 1 and 3 count as activated; any other value, including 0 and negatives,
                // sets mode 0, shows the serial-code error toast and reports free.
                if ((msg.arg1 != 1) && (msg.arg1 != 3)) {

                    PPLog.debugLog("Dev20180907",
                            "變更為 Lite 版本, 啟動碼返回的值 = " + msg.arg1 );

                    Settings.setActiveLicenseMode(context, 0);
                    Toast.makeText(context, context.getResources().
                            getString(R.string.setting_active_code_error_sn), Toast.LENGTH_LONG).show();

                    mAppHandler.sendEmptyMessage(mNoDictMsg);
                }else {
                    // Account and code from the bundle overwrite the stored values only when
                    // non-empty; they are written through mContext, while mode and date use the
                    // context chosen above.
                    Bundle data = msg.getData();
                    if (data != null) {
                        String mailAdd = data.getString(ACCOUNT);
                        String activeCode = data.getString(ACTIVE_CODE);
                        if (mailAdd != null && !mailAdd.isEmpty()) {
                            Settings.setAccount(mContext, mailAdd);
                        }
                        if (activeCode != null && !activeCode.isEmpty()) {
                            Settings.setProductSNCode(mContext, activeCode);
                        }
                    }

                    Settings.setActiveLicenseMode(context, 1);
                    final String currentTime = Utility.getActivationDateInfo();
                    Settings.setCurrentDate(context, currentTime);
                    // In this class the global lite flag is cleared only here; the local-file
                    // successes in doActiveCodeChecker leave it as it is.
                    Const.isLiteVersion = false;

                    mAppHandler.sendEmptyMessage(mActiveCodeMsg);
                }
            }
        }
    };

    // check the activation code license
    private void doActiveCodeChecker(final Context context) {


        // mContext is read below for the saved account and serial code, so it must not be null.
        if(mContext == null){
            mContext = context;
        }

        // Candidate identities: each Google account found by Utility plus the Wi-Fi MAC address; a
        // saved activation account must match one of them, ignoring case.
        ArrayList<String> googlenets = new ArrayList<String>();
        Utility.getGoogleAccounts(context, googlenets);
        PPLog.releaseLog("Dev20180514","帳號數量為 : " + googlenets.size());
        String wifiAAA = PPLicenseChecker.getWifiMacAddress(context);
        PPLog.releaseLog("Dev20180514","WifiMac為 : " + wifiAAA);
        googlenets.add(wifiAAA);
        String getEmail = Settings.getAccount(context);
        PPLog.releaseLog("Dev20180514","取得啟動的帳號為 : " + getEmail);

        // An empty saved account skips the match and goes on to the date and file checks.
        if(getEmail!=null && !getEmail.isEmpty() ){
            boolean IsOK = false;
            for (String s : googlenets) {
                if (getEmail.compareToIgnoreCase(s) == 0) {
                    IsOK = true;
                    break;
                }
            }
            if(!IsOK){
                PPLog.debugLog("Dev20180504","missed Account for Activation record ==> become lite version");
            }

            // Mismatch: warn, clear the guard, set mode 0 and report free.
            if (!IsOK) {
                String message = context.getResources().getString(R.string.main_ac_email_warning);
                Toast.makeText(context, message,Toast.LENGTH_LONG).show();
                mIsRunning = false;
                Settings.setActiveLicenseMode(context, 0);
                mAppHandler.sendEmptyMessage(mNoDictMsg);
                return;
            }
        }

        // An empty account may mean a first install; the dates are still checked.
        PPLog.debugLog("Dev20180504","Account for Activation record is NULL or EMPTY, Has it done?");
        String setDate = Utility.getActivationDateInfo();
        long valueOfSetDate = (setDate==null || setDate.length()<8 || setDate.contains("-")) == true ? 0 : Long.valueOf(setDate);

        String currentDate = Settings.getCurrentDate(context);
        long valueOfCurrentDate = (currentDate==null || currentDate.length()<8 || currentDate.contains("-")) == true ? 0 : Long.valueOf(currentDate);

        long diff_value = valueOfSetDate - valueOfCurrentDate;

        // The local license file is checked when the set date is 0 to 86,399,999 after the stored
        // date, or when offline; a 0 for either date fails the date test. For example,
        // 4,000,050,000 minus 4,000,000,000 is 50,000, which is inside.
        if((valueOfSetDate!=0 && valueOfCurrentDate!=0 && diff_value<86400000L && diff_value>=0) ||
                !Utility.isNetworkAvailable(context)){

            PPLog.debugLog("20150929Acme",
                    "BillingModel/doActiveCodeChecker, mContext = " + mContext + " context = " + context);
            String path = context.getApplicationInfo().dataDir + File.separator;
            String getHWID = "";
            // The identity is the saved account upper-cased, read through mContext.
            getHWID = Settings.getAccount(mContext).toUpperCase();
            int getRtnCode = JNISDK_LITE.VerifyPaymentFile2(path.getBytes(), getHWID.toCharArray(), 10);
            PPLog.debugLog("Dev20180831","BillingModel.doActiveCodeChecker, check license record result , getRtnCode = " + getRtnCode);
            // VerifyPaymentFile2 reports success as 1 or 3, the same values mHandler accepts from
            // the server.
            if ((getRtnCode == 1) || (getRtnCode == 3)) {
                PPLog.debugLog("Dev20180831","BillingModel.doActiveCodeChecker, check license record result, success");
                mIsRunning = false;
                Settings.setActiveLicenseMode(context, 1);//0:lite 1:active success,2:can't find new serial name,3:can't find old SN name 4:paid
                mAppHandler.sendEmptyMessage(mActiveCodeMsg);
                return;
            }
            PPLog.debugLog("Dev20180831","BillingModel.doActiveCodeChecker, check license record result, fail");

            String getSN =Settings.getProductSNCode(mContext);
            String savedEmail = Settings.getAccount(mContext);
            // With no serial code or no account there is nothing to send to the server, so free is
            // reported and no thread starts; when both exist, control goes on to the server check.
            if (getSN==null || getSN.isEmpty() || savedEmail==null || savedEmail.isEmpty() ){
                Settings.setActiveLicenseMode(context, 0);
                mAppHandler.sendEmptyMessage(mNoDictMsg);
                return;
            }
        }

        // The server check runs off the calling thread; its result is posted to mHandler unless
        // the offline fallback succeeds first.
        Thread currentThread = new Thread() { // Start check thread
            @Override
            public void run() {
                //Check Account
                mIsRunning = false;
                // Data directory with a trailing slash, passed to the server checker.
                String PackagePath = context.getApplicationInfo().dataDir
                        + "/";
                String getEmail = Settings.getAccount(context);
                String getHWID = "";
                // The identity is the upper-cased saved account when a Google account exists, and
                // the Wi-Fi MAC address otherwise.
                if (Utility.isExistGoogleAccount(context)) {
                    if (getEmail != null) {
                        getHWID = Settings.getAccount(context).toUpperCase();
                    } else {
                        getEmail = "";
                    }

                } else {
                    getHWID = PPLicenseChecker.getWifiMacAddress(context);
                }
                PPLog.debugLog("20151216Acme","mChoosedActivateMode = "+mChoosedActivateMode+" getHWID = " + getHWID);
                // Check SN and account
                String getSN = Settings.getProductSNCode(context);
                // Check SN and account
                if ((getEmail.length() > 0) && (getSN.length() > 0)
                        && (getHWID.length() > 0)) {
                    // Check SN is correct?
                    String CMD_Action = PPLicenseChecker.getUrlData(
                            "query", getSN, getHWID,
                            2, getEmail);
                    // Sends a "query" request built from the serial code, identity, device type 2
                    // and account; the returned value becomes arg1 of the message below.
                    PPLicenseChecker getChecker = new PPLicenseChecker(context);
                    int Setting_Value = getChecker
                            .doServerChecker(
                                    "http://license-server.example/Register/Manage.dll?v=100&dt=YOUR_DT_TOKEN",
                                    CMD_Action, getHWID, PackagePath);
                    PPLog.debugLog("Acme", "******** getUrlData = "+ CMD_Action +" getPackagePath = " + PackagePath);

                    Message msg = new Message();
                    msg.what = R.id.udm_active_code;
                    msg.arg1 = Setting_Value;
                    PPLog.debugLog("Acme", "******** getEmail = "+ getEmail +" getSN = " + getSN +" getHWID = " + getHWID);
                    PPLog.debugLog("Acme", "******** getCmdAction = "+ "query" +
                            " getDeviceType = " + 2);


                    // A server value of 0 stores the current date.
                    if(Setting_Value==0) {
                        final String currentTime = Utility.getActivationDateInfo();
                        Settings.setCurrentDate(context, currentTime);
                    }

                    // Check signature fail
                    if ((Setting_Value < 0) && (Setting_Value != -11)) { // Offline
                        // Negative values other than -11 try the local license file with the saved
                        // account; on 1 or 3 it reports activated here, and the message to
                        // mHandler is never sent.
                        String path = context.getApplicationInfo().dataDir + File.separator;
                        String getHWID2 =Settings.getAccount(context) ;
                        getHWID2= getHWID2.toUpperCase();

                        if(path.length() < getHWID2.length()){
                        }
                        int getRtnCode2 = JNISDK_LITE.VerifyPaymentFile2(path.getBytes(), getHWID2.toCharArray(), 10);
                        if ((getRtnCode2 == 1) || (getRtnCode2 == 3)) {
                            mIsRunning = false;
                            Settings.setActiveLicenseMode(context, 1);//0:lite 1:active success,2:can't find new serial name,3:can't find old SN name 4:paid
                            mAppHandler.sendEmptyMessage(mActiveCodeMsg);
                            return;
                        }

                    }
                    // Every other server value goes to mHandler, which accepts only 1 or 3 as
                    // activated.
                    mHandler.sendMessage(msg);
                } else {
                    // Missing account, serial code or identity: set mode 0 and report free.
                    Settings.setActiveLicenseMode(context, 0);
                    mAppHandler.sendEmptyMessage(mNoDictMsg);
                    return;
                }
            }
        };
        currentThread.start();
    }

    /**
     * Reads the counter from its own private preference file (mode 0), defaulting to 0; mActivity
     * must already be set through getInstance.
     */
    public int getTranslationCount() {
        SharedPreferences settings = mActivity.getSharedPreferences(
                FREE_VERSION_TRANS_COUNT_FILE, 0);
        return settings.getInt(TRANS_COUNT, 0);
    }

    /**
     * Writes with commit, so the value is stored synchronously before this returns.
     */
    public void setTranslationCount(int countValue) {
        SharedPreferences transCountPrefrence = mActivity.getSharedPreferences(
                FREE_VERSION_TRANS_COUNT_FILE, 0);
        SharedPreferences.Editor editor = transCountPrefrence.edit();
        editor.putInt(TRANS_COUNT, countValue);
        editor.commit();
    }

    /**
     * Sets the purchased flag in default preferences; the billing path calls it after the payment
     * file is verified or regenerated.
     */
    public void savePurchasedRecord(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(BillingModel.PURCHASED_RECORD_KEY, true);
        editor.commit();
    }

    /**
     * Clears the purchased flag; in this class only the not-purchased block of the inventory
     * callback calls it.
     */
    public void clearPurchasedRecord(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(BillingModel.PURCHASED_RECORD_KEY, false);
        editor.commit();
    }

    /**
     * False until savePurchasedRecord has run for this app's default preferences.
     */
    public boolean getPurchasedRecord(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(BillingModel.PURCHASED_RECORD_KEY, false);
    }


}
