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
 * Displays the user manual page that matches the system country setting. The page is chosen from
 * the region part of the locale, not the language, so a region-less locale gets the English manual.
 */
public class HelpActivity extends Activity {
    private static final String TAG = "HelpActivity";
    WebView mWebView = null;
    ImageButton mCloseBtn = null;
    String mUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Catch exception. This handler is process-wide: it replaces the default for every thread,
        // not only this activity's.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        // Let the sensor decide the orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        setContentView(R.layout.help);

        mWebView = (WebView) findViewById(R.id.ime_help_view);
        // Both views come from R.layout.help, which PrivacyPolicyActivity also inflates, so the
        // ids must stay in that shared layout.
        mCloseBtn = (ImageButton) findViewById(R.id.help_close_button);

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Locale systemLocale = this.getResources().getConfiguration().locale;
        String strCountryFlag = systemLocale.getCountry();

        // Decide the URL address of manual according to the language setting
        mUrl = "http://manual-docs.example/manual/app/Freewriter/v350";
        // HK shares the Traditional Chinese page with TW; an empty country code falls through to
        // English.
        if (strCountryFlag.compareToIgnoreCase("CN") == 0) { // Simplified Chinese
            mUrl = mUrl + "/Handwriting_CHS.htm";
        } else if (strCountryFlag.compareToIgnoreCase("TW") == 0
                || strCountryFlag.compareToIgnoreCase("HK") == 0) {
            mUrl = mUrl + "/Handwriting_CHT.htm"; // Traditional Chinese
        } else {
            mUrl = mUrl + "/Handwriting_EN.htm"; // Others will get English manual
        }
        PPLog.debugLog(TAG, "Doc mUrl= " + mUrl);
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void onPause() {
        PPLog.releaseLog(TAG, "onPause");
        super.onPause();
        // The close button is redrawn on pause, after super.onPause().
        mCloseBtn.invalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every branch requests the same sensor-driven orientation, so a rotation keeps following
        // the sensor.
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
        // Drawables are unbound while the view tree still exists, before super.onDestroy().
        Utility.unbindDrawables(findViewById(R.id.help_relative_layout));
        super.onDestroy();

        // The field is nulled after destroy() so a second pass never destroys the same WebView
        // twice.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }
}
