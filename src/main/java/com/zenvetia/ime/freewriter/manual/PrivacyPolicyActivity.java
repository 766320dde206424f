/*
 * Shows the privacy policy in a full-screen WebView and closes when the close button is tapped.
 * onCreate picks one of five pages from the region code of the current configuration locale and
 * loads it once. onDestroy unbinds the layout's drawables, then destroys the WebView and clears
 * the field so the page is not held after the activity ends.
 */
package com.zenvetia.ime.freewriter.manual;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ppbasicsupport.MyExceptionHandler;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.Locale;

/**
 * Displays the privacy policy page that matches the system country setting. This shares
 * R.layout.help and its view ids with HelpActivity; only the page chosen differs.
 */
public class PrivacyPolicyActivity extends Activity {
    private static final String TAG = "PrivacyPolicyActivity";
    WebView mWebView = null;
    ImageButton mCloseBtn = null;
    String mUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Catch exception
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        // Let the sensor decide the orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // The layout is R.layout.help, so the view ids looked up below must exist in that layout.
        setContentView(R.layout.help);

        mWebView = (WebView) findViewById(R.id.ime_help_view);
        mCloseBtn = (ImageButton) findViewById(R.id.help_close_button);

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Locale systemLocale = this.getResources().getConfiguration().locale;
        // getCountry gives the region, not the language, e.g. "TW" for zh_TW; a locale without a
        // region matches none of the branches below and gets the English page.
        String strCountryFlag = systemLocale.getCountry();

        // Decide the URL address of the policy according to the language setting
        mUrl = "http://manual-docs.example/manual/Privacy_Policy";
        // compareToIgnoreCase returning 0 means a case-insensitive match, so "cn" and "CN" both
        // select the Simplified Chinese page.
        if (strCountryFlag.compareToIgnoreCase("CN") == 0) { // Simplified Chinese
            mUrl = mUrl + "/Privacy_CHS.htm";
        } else if (strCountryFlag.compareToIgnoreCase("TW") == 0
                || strCountryFlag.compareToIgnoreCase("HK") == 0) {
            mUrl = mUrl + "/Privacy_CHT.htm"; // Traditional Chinese
        } else if (strCountryFlag.compareToIgnoreCase("JA") == 0
                || strCountryFlag.compareToIgnoreCase("JP") == 0
                || strCountryFlag.compareToIgnoreCase("JAP") == 0) {
            // Three spellings each are accepted for Japan and Korea; a ja_JP locale reports "JP"
            // and lands here.
            mUrl = mUrl + "/Privacy_JP.htm"; // Japanese
        } else if (strCountryFlag.compareToIgnoreCase("KO") == 0
                || strCountryFlag.compareToIgnoreCase("KR") == 0
                || strCountryFlag.compareToIgnoreCase("KOR") == 0) {
            mUrl = mUrl + "/Privacy_KR.htm"; // Korean
        } else {
            mUrl = mUrl + "/Privacy_ENG.htm"; // Others will get English page
        }
        PPLog.debugLog(TAG, "Doc mUrl= " + mUrl);
        // The page is fetched over the network each time the activity is created; nothing is
        // cached by this class.
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void onPause() {
        PPLog.releaseLog(TAG, "onPause");
        super.onPause();
        // The close button is invalidated after super.onPause so it is redrawn when the activity
        // returns.
        mCloseBtn.invalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // All three branches request SCREEN_ORIENTATION_SENSOR, so after any configuration change
        // the sensor keeps deciding the orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    protected void onDestroy() {
        PPLog.releaseLog(TAG, "onDestroy");
        // Drawables are unbound before super.onDestroy while the view tree is still reachable
        // through findViewById.
        Utility.unbindDrawables(findViewById(R.id.help_relative_layout));
        super.onDestroy();

        // The null check and reset make a second pass through this block a no-op.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }
}
