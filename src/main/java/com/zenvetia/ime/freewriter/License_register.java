package com.zenvetia.ime.freewriter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;

/**
 * The activation-code screen: registers the serial code and e-mail with the licence server and
 * returns RESULT_OK when it accepts them (1: registered, 3: already registered); otherwise it
 * shows the error and stays open. Also opened after an account is picked.
 */
public class License_register extends Activity {
    private static final String TAG = "License_register";
    private EditText mSerialEdit;
    private EditText mEmailEdit;
    private Button mRegisterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_register);
        mSerialEdit = (EditText) findViewById(R.id.register_serial);
        mEmailEdit = (EditText) findViewById(R.id.register_email);
        mRegisterButton = (Button) findViewById(R.id.register_button);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                register(mSerialEdit.getText().toString().trim(), mEmailEdit.getText().toString().trim());
            }
        });
    }

    /** The request goes off the main thread; the answer comes back on it. */
    private void register(final String aSerial, final String aEmail) {
        mRegisterButton.setEnabled(false);
        final Context context = getApplicationContext();
        final String path = getApplicationInfo().dataDir + "/";
        new Thread() {
            @Override
            public void run() {
                // The device id, as the activation check forms it: the account, or the Wi-Fi MAC without one.
                String hwid = Utility.isExistGoogleAccount(context) ? aEmail.toUpperCase() : PPLicenseChecker.getWifiMacAddress(context);
                String data = PPLicenseChecker.getUrlData(PPLicenseChecker.PARAM_CMD_REGISTER, aSerial, hwid,
                        PPLicenseChecker.PARAM_DTYPE_ANDROID, aEmail);
                final int code = new PPLicenseChecker(context).doServerChecker(PPLicenseChecker.URL, data, hwid, path);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onRegistered(code, aSerial, aEmail);
                    }
                });
            }
        }.start();
    }

    private void onRegistered(int aCode, String aSerial, String aEmail) {
        PPLog.releaseLog(TAG, "register result = " + aCode);
        if (aCode == PPLicenseChecker.RET_REGISTER_OK || aCode == PPLicenseChecker.RET_QUERY_ACTIVED) {
            Settings.setAccount(this, aEmail);
            Settings.setProductSNCode(this, aSerial);
            setResult(RESULT_OK);
            finish();
        } else {
            mRegisterButton.setEnabled(true);
            // Codes from -5000 down are the client's own: no answer from the server.
            Toast.makeText(this, aCode <= PPLicenseChecker.RET_LICENSE_CHECKER_UNKNOW_ERROR
                    ? R.string.register_network_error : R.string.setting_active_code_error_sn, Toast.LENGTH_LONG).show();
        }
    }
}
