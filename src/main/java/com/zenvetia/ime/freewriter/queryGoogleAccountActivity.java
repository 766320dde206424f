/*
 * Makes sure a Google account exists before license registration. onCreate checks the accounts
 * permission and may request it with code 103. onRequestPermissionsResult records the grant or
 * schedules a finish. onResume opens the account picker on API 23 or later when there is no Google
 * account. onActivityResult takes the picker's result (code 104), starts License_register after a
 * successful pick, and always schedules a finish. mBoolHasToFinish stops onResume from querying
 * again while a delayed finish is pending.
 */
package com.zenvetia.ime.freewriter;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.AccountPicker;
import com.zenvetia.ppbasicsupport.PPLog;

public class queryGoogleAccountActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private boolean mBoolHasToFinish = false;
    private boolean mBoolGetAccounts;
    Handler mHandler = new Handler();

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        PPLog.debugLog("DebugTag20180831", "queryGoogleAccountActivity.onRequestPermissionsResult called");
        // When request is cancelled, the results array is empty
        if (requestCode == 103 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mBoolGetAccounts = true;
        } else {
            mBoolGetAccounts = false;
            PPLog.debugLog("DebugTag20180831", "queryGoogleAccountActivity, L34 using Toast");
            mBoolHasToFinish = true;
            // Finish comes 500 ms later, and mBoolHasToFinish keeps onResume idle until then.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PPLog.debugLog("DebugTag20180831", "queryGoogleAccountActivity.onRequestPermissionsResult 呼叫 finish");
                    queryGoogleAccountActivity.this.finish();
                }
            }, 500);
        }
        return;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_google_account);

        // Below API 23 the permission is granted at install time, so the flag starts true.
        mBoolGetAccounts = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // permission Manifest.permission.GET_ACCOUNTS is granted or not.
            mBoolGetAccounts = (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);
            PPLog.debugLog("DebugTag20180831", "queryGoogleAccountActivity.onCreate, mBoolGetAccounts = " + mBoolGetAccounts);
            // While the request is pending the flag stays false, so onResume does nothing until
            // onRequestPermissionsResult sets it.
            if (!mBoolGetAccounts) {
                final String permissions[] = new String[]{Manifest.permission.GET_ACCOUNTS};
                PermissionHelper.requestPermissions(this, permissions, 103,
                        getString(R.string.buttonTitlePermissionGranted),
                        getString(R.string.buttonTitlePermissionDenied),
                        R.drawable.hw_notify,
                        new String[]{String.format(getString(R.string.promptWithoutReadContactsPermission), Utility.getAPPName(this))});
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        PPLog.debugLog("DebugTag20180831", "queryGoogleAccountActivity.onResume, mBoolGetAccounts = " + mBoolGetAccounts);
        // Both conditions are checked on every resume, not only the first.
        if (mBoolGetAccounts && !mBoolHasToFinish) {
            AccountManager accountManager = AccountManager.get(this);
            Account[] accounts = accountManager.getAccountsByType("com.google");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (accounts == null || accounts.length == 0) {
                    PPLog.debugLog("DebugTag20180302", "FreeWriterIme 調用 AccountPicker");
                    final int REQUEST_CODE_PICK_ACCOUNT = 104;
                    // No preselected account, no account list restriction, only the Google account
                    // type, and the chooser is always shown.
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                            new String[]{"com.google"},
                            true, null, null, null, null);
                    startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
                }
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PPLog.debugLog("DebugTag20180831", "queryGoogleAccount.onActivityResult, requestCode = " + requestCode);
        PPLog.debugLog("DebugTag20180831", "queryGoogleAccount.onActivityResult, resultCode = " + resultCode);
        final int REQUEST_CODE_PICK_ACCOUNT = 104;
        // Every picker result, OK or not, ends with the delayed finish. Only RESULT_OK with
        // non-null data opens License_register first.
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            // Receiving a result from the AccountPicker
            if (resultCode == RESULT_OK) {
                PPLog.debugLog("DebugTag20180831", "data = " + data);
                if (data != null) {
                    Intent i = new Intent(this, License_register.class);
                    startActivity(i);
                }
            }
            mBoolHasToFinish = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PPLog.debugLog("DebugTag20180831", "queryGoogleAccountActivity.onRequestPermissionsResult 呼叫 finish");
                    queryGoogleAccountActivity.this.finish();
                }
            }, 500);
        }

        // Other request codes get no handling here beyond the superclass call.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
