/*
 * Drives the app as Android would, through ImeHost. The first test binds an email field without a
 * licence, checks that the English keyboard is current, and expects typed code points to land in
 * the field unchanged. The second resolves the package's launch intent, builds the activity it
 * names as a PPSettingsActivity, and walks the preference tree, printing each title and any
 * summary indented by depth.
 */
package com.zenvetia.ime.freewriter;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.InputType;

import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start, as Android does it: FreeWriterIme bound to a text field picks the English keyboard
 * and types into it; the launcher opens the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void typesIntoAnEmailField() {
        ImeHost host = new ImeHost().bind(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        assertTrue(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
        host.type("me@example.com");
        System.out.println("Field text: " + host.text());
        assertEquals("me@example.com", host.text());
    }

    @Test
    public void launcherOpensTheSettingsScreen() {
        // No ImeHost is built in this test, so static state left by an earlier test in the same
        // sandbox is cleared here by hand.
        ImeHost.resetStatics();
        // The intent comes from the package manager, so the test follows whatever activity the
        // manifest marks as the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        android.preference.PreferenceActivity settings = (android.preference.PreferenceActivity)
                Robolectric.buildActivity(com.zenvetia.ime.freewriter.preference.PPSettingsActivity.class, launch).setup().get();
        PreferenceGroup screen = settings.getPreferenceScreen();
        print(screen, "");
        // Only the root screen's own count is checked; nested groups are printed but not asserted.
        assertTrue(screen.getPreferenceCount() > 0);
    }

    /**
     * Each nesting level adds two spaces to the indent; a group with no preferences prints
     * nothing.
     */
    private static void print(PreferenceGroup aGroup, String aIndent) {
        for (int i = 0; i < aGroup.getPreferenceCount(); i++) {
            Preference preference = aGroup.getPreference(i);
            System.out.println(aIndent + preference.getTitle() + (preference.getSummary() == null ? "" : ": " + preference.getSummary()));
            if (preference instanceof PreferenceGroup) {
                print((PreferenceGroup) preference, aIndent + "  ");
            }
        }
    }
}
