/*
 * Works out the app's license state and stores it in shared settings. isValid keeps one lazily
 * made instance and the latest Context in static fields. For the lite build it asks BillingModel
 * for a purchase record, and the answer comes back as a Handler message. For other builds it may
 * start an LVL check and then posts 103 straight to the caller's handler. The static mHandler
 * turns a 103 or 106 reply into the full license, so isValid must have stored a Context before
 * such a message arrives.
 */
package com.zenvetia.ime.freewriter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.zenvetia.billing.displayPurchase.BillingModel;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.Timer;

public class ValidChecker {
    /**
     * Only CHECKLVL is on, and it gates the LVL check in the non-lite branch of isValid.
     */
    static final boolean CHECKLVL = true;
    static final boolean CHECKIMEI = false;
    static final boolean CHECK_MODEL_NAME = false;//檢查MODEL是否相符
    static final boolean CHECKPRODUCT = false;
    static final boolean CHECK_DATE = false;//檢查應用程式的有效期限
    static final boolean CHECK_BRAND_NAME = false;//檢查品牌
    static final boolean CHECK_PEN = false;//檢查筆對應
    static final boolean CHECK_DEVICE = false;//檢查裝置


    static final String[] MODEL = {"Samsung i9250", "Galaxy Nexus"};
    static final String BRAND = "MOTO";

    static final String PRODUCT1 = "a1_fet";
    static final String PRODUCT2 = "a1_csl";
    static final String TAG = "ValidChecker";
    private static final int MAX_CHECKLVLTIME = 500;
    private static ValidChecker mInstance = null;
    private static Timer mCheckLVLtimer = null;
    /**
     * Every isValid call overwrites this, and mHandler writes settings through it, so replies use
     * the Context of the most recent call.
     */
    private static Context mContext;

    /**
     * 接收授權檢查結果（28: 網路逾時, 103: 已付費, 106: 已註冊）
     */
    public static Handler mHandler = new Handler() {
        // Runs on the Looper the handler bound to when the class loaded. Both license cases set
        // the same full state, clear the lite flag and reset the evaluation count, and differ only
        // in the license mode they store: 4 for 103, 1 for 106.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 28:
                    PPLog.debugLog(TAG, "******** MSG_NETWORK_CONNECT_TIMEOUT");

                    break;
                case 103: {
                    PPLog.debugLog(TAG, "******** MSG_IS_PAID_VERSION : User has paid from google play, all functions enabled");
                    BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FULL;
                    Settings.setEvaluationCount(mContext, 0);
                    Settings.setActiveLicenseMode(mContext, 4);
                    Const.isLiteVersion = false;

                    break;
                }
                case 106: {
                    PPLog.debugLog(TAG, "******** MSG_IS_REGISTERED_VERSION : User registered, all functions enabled");
                    BillingModel.mLicenseVersion = BillingModel.LicenseEnum.FULL;
                    Settings.setEvaluationCount(mContext, 0);
                    Settings.setActiveLicenseMode(mContext, 1);
                    Const.isLiteVersion = false;

                    // A 106 reply may carry an e-mail and an activation code. Each is saved only
                    // when present and non-empty, so a reply without them keeps the stored account
                    // and code.
                    Bundle arguments = msg.getData();
                    if (arguments != null) {
                        String ActiveCode = arguments.getString("ActiveCode");
                        String strEMail = arguments.getString("EMail");
                        if (strEMail != null && !strEMail.isEmpty()) {
                            Settings.setAccount(mContext, strEMail);
                        }
                        if (ActiveCode != null && !ActiveCode.isEmpty()) {
                            Settings.setProductSNCode(mContext, ActiveCode);
                        }
                    }

                    break;
                }

                default:
                    break;
            }
        }
    };
    private final String[] mValidImeiString = {
            "004401020477598",
            "356693030007654",
            "354059022248320",
            "353508030000009",
            "354717043633909"
    };


    /**
     * Plain string equality; c must be non-null, since calling equals on null throws.
     */
    private boolean IsVaildProduct(String c, String v) {

        return c.equals(v) ? true : false;

    }

    /**
     * On API 23 or later without the phone-state permission this returns false before reading any
     * ID, so a denied permission counts as no match. Otherwise the device ID is compared, ignoring
     * case, with each entry of mValidImeiString.
     */
    private boolean validDeviceID(Context c) { // 取得手機imei，並檢查
        TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(c.TELEPHONY_SERVICE);
        
        if (Build.VERSION.SDK_INT >= 23 &&
                ActivityCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        String strMyID = telephonyManager.getDeviceId().toString();
        PPLog.debugLog(TAG, "my IMEI=" + strMyID);
        boolean found = false;
        for (String str : mValidImeiString) {
            if (strMyID.equalsIgnoreCase(str)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * @param context
     * @param handler
     * @return isValid or not
     */
    public static boolean isValid(Context context, Handler handler) {
        // The result does not depend on the check. It is true on both branches, and the real
        // outcome arrives later as a message.
        PPLog.releaseLog(TAG, "********" + TAG + "/isValid, context = " + context + " Handler = " + handler);

        if (mInstance == null) {
            mInstance = new ValidChecker();
        }
        mContext = context;

        if (Utility.isLiteVersion(mContext)) {
            PPLog.debugLog(TAG, "ValidChecker, Lite(Play) / CN Version");
            BillingModel billingModel = new BillingModel();
            PPLog.debugLog(TAG, "******** Check billing record via billingModel");
            // A caller's handler gets the reply if one is given; otherwise mHandler applies it to
            // settings. Passing 106 and 103 makes the billing model answer with the same what
            // values that mHandler switches on.
            Handler targetHandler = (handler == null) ? mHandler : handler;
            PPLog.debugLog(TAG, "ValidChecker, Check Billing Record");
            billingModel.hasPurchased(targetHandler, 106, 103, context);
        } else {
            PPLog.debugLog(TAG, "ValidChecker, Official / SI Version.");
            PPLog.debugLog(TAG, "ValidChecker, CHECKLVL = " + CHECKLVL);
            PPLog.debugLog(TAG, "ValidChecker, LVLChecker.mbCheckfinish = " + LVLChecker.mbCheckfinish);
            // The LVL check starts only while LVLChecker.mbCheckfinish is set, and its outcome
            // does not change what this method sends or returns.
            if (CHECKLVL && LVLChecker.mbCheckfinish) {
                LVLChecker mLvlchecker = new LVLChecker(mContext);
                PPLog.debugLog(TAG, "ValidChecker, CheckLVL");
                mLvlchecker.checkLVL();
            }
            // Non-lite builds post 103 at once, without waiting for the LVL check; with a null
            // handler nothing is sent.
            if (handler != null) {
                PPLog.debugLog(TAG, "ValidChecker, Check Result: paid / registered");
                handler.sendEmptyMessage(103);
            }
        }


        return true;
    }

    private boolean isValidDate() {

        return true;

    }

    /**
     * Logs the brand and model, shows the invalid-device toast and returns false, whatever the
     * input.
     */
    private boolean isVaildDevice(String brand, String model) {
        PPLog.debugLog(TAG, "current brand=" + brand);
        PPLog.debugLog(TAG, "current model=" + model);

        String message = mContext.getResources().getString(R.string.device_info_invalid);
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

        return false;
    }
}
