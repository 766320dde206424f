/*
 * Checks that HelpActivity and PrivacyPolicyActivity each load a page chosen by the locale
 * qualifiers into their WebView, and that their close button finishes them. load sets the
 * qualifiers, builds the activity, reads the last URL that the shadow WebView loaded, clicks close
 * and tears the activity down before returning the URL. pagesFollowTheCountry walks a table of
 * qualifiers with a help suffix and a privacy suffix for each.
 */
package com.zenvetia.ime.freewriter.manual;

import android.app.Activity;
import android.webkit.WebView;

import com.zenvetia.ime.freewriter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help and privacy pages load the page for the device's country; the close button closes them. */
@RunWith(RobolectricTestRunner.class)
public class ManualPagesTest {
    /**
     * Fixed prefixes; the suffix from the table completes each URL.
     */
    private static final String HELP = "http://manual-docs.example/manual/app/Freewriter/v350/Handwriting_";
    private static final String PRIVACY = "http://manual-docs.example/manual/Privacy_Policy/Privacy_";

    private static String load(Class<? extends Activity> aPage, String aQualifiers) {
        RuntimeEnvironment.setQualifiers(aQualifiers);
        // The qualifiers are set before the build, so the new activity's resources follow them.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(aPage).setup();
        String url = shadowOf((WebView) c.get().findViewById(R.id.ime_help_view)).getLastLoadedUrl();
        c.get().findViewById(R.id.help_close_button).performClick();
        assertTrue(c.get().isFinishing());
        // Taken through pause, stop and destroy so that the next call starts with a fresh
        // activity.
        c.pause().stop().destroy();
        return url;
    }

    @Test
    public void pagesFollowTheCountry() {
        String[][] cases = {
                {"zh-rCN", "CHS.htm", "CHS.htm"}, {"zh-rTW", "CHT.htm", "CHT.htm"}, {"zh-rHK", "CHT.htm", "CHT.htm"},
                {"ja-rJP", "EN.htm", "JP.htm"}, {"ko-rKR", "EN.htm", "KR.htm"}, {"en-rUS", "EN.htm", "ENG.htm"}, {"fr", "EN.htm", "ENG.htm"}};
        // Each row holds qualifiers, a help suffix and a privacy suffix: ja-rJP gives HELP +
        // EN.htm but PRIVACY + JP.htm, and fr gives EN.htm and ENG.htm.
        for (String[] c : cases) {
            // The qualifiers string is the assert message, so a failing row names itself.
            assertEquals(c[0], HELP + c[1], load(HelpActivity.class, c[0]));
            assertEquals(c[0], PRIVACY + c[2], load(PrivacyPolicyActivity.class, c[0]));
        }
    }
}
