package com.zenvetia.ime.freewriter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.zenvetia.ime.freewriter.preference.Settings;

/**
 * Asks for run-time permissions. An activity asks directly and gets the answer in its own
 * onRequestPermissionsResult. Any other context, such as the input method service, asks through
 * RequestActivity, which records the answer in Settings ("Granted", "Denied", or "Silence" when
 * the user asked not to be asked again), shows the denied prompt, and hands the answer back to
 * the context when it implements ActivityCompat.OnRequestPermissionsResultCallback.
 */
public class PermissionHelper {
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_REQUEST_CODE = "request_code";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_DENIED_PROMPTS = "denied_prompts";

    private static ActivityCompat.OnRequestPermissionsResultCallback sPendingCallback;

    public static void requestPermissions(Context aContext, String[] aPermissions, int aRequestCode,
                                          String aTitle, String aText, int aIcon, String[] aDeniedPrompts) {
        if (aContext instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) aContext, aPermissions, aRequestCode);
            return;
        }
        sPendingCallback = aContext instanceof ActivityCompat.OnRequestPermissionsResultCallback
                ? (ActivityCompat.OnRequestPermissionsResultCallback) aContext : null;
        Intent intent = new Intent(aContext, RequestActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, aPermissions);
        intent.putExtra(EXTRA_REQUEST_CODE, aRequestCode);
        intent.putExtra(EXTRA_TITLE, aTitle);
        intent.putExtra(EXTRA_DENIED_PROMPTS, aDeniedPrompts);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        aContext.startActivity(intent);
    }

    /** A window-less activity that asks for the permissions on behalf of a service. */
    public static class RequestActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle(getIntent().getStringExtra(EXTRA_TITLE));
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS),
                    getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0));
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            String[] deniedPrompts = getIntent().getStringArrayExtra(EXTRA_DENIED_PROMPTS);
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                String state;
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    state = "Granted";
                } else {
                    state = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]) ? "Denied" : "Silence";
                    if (deniedPrompts != null && i < deniedPrompts.length) {
                        Toast.makeText(getApplicationContext(), deniedPrompts[i], Toast.LENGTH_LONG).show();
                    }
                }
                Settings.setPermissionState(this, permissions[i], state);
            }
            ActivityCompat.OnRequestPermissionsResultCallback callback = sPendingCallback;
            sPendingCallback = null;
            if (callback != null) {
                callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            finish();
        }
    }
}
