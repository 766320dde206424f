/*
 * Exercises the entries of PPSettingsActivity as a user would: list choices made through their
 * dialogs, toggles saved on pause, the input method summary, the about dialog and the feedback
 * mail. Every test starts with reset statics, GET_ACCOUNTS granted and a Google-type account;
 * open() builds the screen and idles so its posted set-up work finishes. pick() clicks a list
 * preference, chooses an item and dismisses the dialog by hand before idling. Results are read
 * back from summaries, from Settings getters, from the default shared preferences and from the
 * intents the screen starts.
 */
package com.zenvetia.ime.freewriter.preference;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zenvetia.ime.freewriter.ImeHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen as the user opens it: each entry does its job. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Set in setUp after the reset; the permission grant and the account added there apply to
     * every screen built in a test.
     */
    private Application mApp;

    @Before
    public void setUp() {
        ImeHost.resetStatics();
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("a@example.com", "com.google"));
    }

    private static ActivityController<PPSettingsActivity> open() {
        ActivityController<PPSettingsActivity> c = Robolectric.buildActivity(PPSettingsActivity.class).setup();
        ImeHost.idle();
        return c;
    }

    private static Preference pref(PPSettingsActivity aActivity, String aKey) {
        return aActivity.findPreference(aKey);
    }

    /** Picks entry aIndex of a list preference through its dialog, as a tap would. */
    private static void pick(PPSettingsActivity aActivity, String aKey, int aIndex) {
        // A click with the preference screen opens the list's dialog, as a tap would.
        pref(aActivity, aKey).performClick(aActivity.getPreferenceScreen());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(aIndex);
        d.dismiss(); // the list posts its dismiss to the dialog's window, which the test host does not run
        // Runs whatever the choice posted before the caller reads the summary or the saved value.
        ImeHost.idle();
    }

    @Test
    public void summariesFollowChoicesAndTogglesAreSavedOnPause() {
        ActivityController<PPSettingsActivity> c = open();
        PPSettingsActivity a = c.get();
        ListPreference vibrate = (ListPreference) pref(a, "setting_vibrate_key");
        assertEquals("Short", vibrate.getSummary());
        // Index 3 is expected to show "Long" and save 40, and index 0 to show "Off" and save 0.
        pick(a, "setting_vibrate_key", 3);
        assertEquals("Long", vibrate.getSummary());
        assertEquals(40, Settings.getVibrate(a));
        pick(a, "setting_vibrate_key", 0);
        assertEquals("Off", vibrate.getSummary());
        assertEquals(0, Settings.getVibrate(a));

        Preference style = pref(a, "setting_pp_ime_keyboard_style_key");
        // A fresh screen is expected to show the Dark style.
        assertEquals("Style: Dark", style.getSummary());
        pick(a, "setting_pp_ime_keyboard_style_key", 1);
        assertEquals("Style: Light", style.getSummary());
        assertEquals(1, Settings.getUIStyle(a));

        CheckBoxPreference sound = (CheckBoxPreference) pref(a, "setting_sound_key");
        CheckBoxPreference space = (CheckBoxPreference) pref(a, "setting_space_key");
        sound.setPersistent(false); // so only the screen's onPause saves them
        space.setPersistent(false);
        // On and then off, so each value differs from the one before and a missed save would show.
        for (boolean on : new boolean[]{true, false}) {
            sound.setChecked(on);
            space.setChecked(on);
            c.pause().resume();
            assertEquals(on, Settings.getKeySound(a));
            // The default is !on, so a missing key fails the check instead of matching by chance.
            assertEquals(on, PreferenceManager.getDefaultSharedPreferences(a).getBoolean("setting_space_key", !on));
        }

        HWSettings.setKeySound(true);                   // the handwriting settings' own copy
        HWSettings.writeBack();
        // Building HWSettings reads the preferences again, so the assert sees what writeBack
        // stored.
        new HWSettings(PreferenceManager.getDefaultSharedPreferences(a)); // read back
        assertTrue(HWSettings.getKeySound());
    }

    @Test
    public void inputMethodSummaryListsEnabledKeyboardsAndVoice() {
        // Pinyin is turned off before the screen opens, with commit() so that the write is done
        // before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("setting_ime_pinyin_key", false).commit();
        InputMethodSettingActivity.setVoiceEnable(mApp, true);
        ActivityController<PPSettingsActivity> c = open();
        PPSettingsActivity a = c.get();
        // The enabled keyboards joined by " + ", with voice last; Pinyin is absent here because it
        // was turned off.
        assertEquals("English + Handwriting + Zhuyin + Cangjie + Quick Cangjie + Voice input",
                pref(a, "setting_ime_key").getSummary());

        // The entry opens the input method settings; there a keyboard goes back on.
        pref(a, "setting_ime_key").performClick(a.getPreferenceScreen());
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(InputMethodSettingActivity.class.getName(), started.getComponent().getClassName());
        InputMethodSettingActivity ims = Robolectric.buildActivity(InputMethodSettingActivity.class, started).setup().get();
        ims.findPreference("setting_ime_pinyin_key").performClick(ims.getPreferenceScreen());
        // Voice was on, so this click turns it off, and the getters of both settings activities
        // report it.
        ims.findPreference("setting_voice_key").performClick(ims.getPreferenceScreen());
        assertTrue(!InputMethodSettingActivity.getSettingVoiceEnable(a) && !NewInputMethodSettingActivity.getSettingVoiceEnable(a));
        ims.finish();
        // After the resume the summary is expected to show the new choices, with Pinyin back and
        // voice gone.
        c.pause().resume();
        assertEquals("English + Handwriting + Zhuyin + Pinyin + Cangjie + Quick Cangjie",
                pref(a, "setting_ime_key").getSummary());

        // In a Japanese setting only handwriting is offered besides English.
        RuntimeEnvironment.setQualifiers("ja-rJP");
        assertEquals("English + Japanese handwriting", pref(open().get(), "setting_ime_key").getSummary());
    }

    @Test
    public void aboutShowsTheVersion() {
        PPSettingsActivity a = open().get();
        Preference about = pref(a, "setting_pp_ime_about_key");
        // The version reads 1.0., then eight digits, then .1, for example "Version
        // 1.0.12345678.1".
        assertTrue(about.getSummary().toString().matches("Version 1\\.0\\.\\d{8}\\.1"));
        about.performClick(a.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message text is the first child of the dialog's custom view.
        TextView message = (TextView) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        // Two lines: the app name with the version, then © followed by four digits.
        assertTrue(message.getText().toString(), message.getText().toString().matches("FreeWriter 1\\.0\\.\\d{8}\\.1\\n© \\d{4}"));
    }

    /** Registers an app that takes ACTION_SEND_MULTIPLE of any type. */
    private void addMailer(String aPackage) throws Exception {
        // The Compose activity is added only if absent, so calling this twice for one package does
        // no harm.
        ComponentName mailer = new ComponentName(aPackage, aPackage + ".Compose");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(mailer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(mailer, filter);
    }

    @Test
    public void feedbackAsksForStorageThenMailsTheLog() throws Exception {
        PPSettingsActivity a = open().get();
        Preference feedback = pref(a, "setting_pp_ime_feedback_key");
        feedback.performClick(a.getPreferenceScreen());
        // The permission request shows up both as the last requested permission and as a started
        // system activity.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        // Request code 101 with a denial gives a toast, and no activity is started.
        a.onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("FreeWriter needs storage access to write the feedback log.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Granted: the log is written and a chooser offers any mail app.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A mail app is registered so that ACTION_SEND_MULTIPLE resolves when the chooser is
        // built.
        addMailer("com.example.mail");
        a.onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // With only an ordinary mail app present, the mail names no package.
        assertNull(mail.getPackage());
        assertEquals("feedback@freewriter.invalid", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("appName: FreeWriter appVersion: 1.0."));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body lists settings and permission states, for example the vibrate choice from a
        // fresh setup.
        assertTrue(body, body.contains("Vibrate: Short\n") && body.contains("Write External Storage : granted"));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        // The attachment is found in external storage by the last segment of its URI.
        File file = new File(Environment.getExternalStorageDirectory(), files.get(0).getLastPathSegment());
        String log = new String(Files.readAllBytes(file.toPath()));
        // The log begins with a preface block, then a blank line, then the package name.
        assertTrue(log, log.startsWith("Preface\nPreface line 2\n\nPackage: com.zenvetia.ime.freewriter.play\n"));

        // With Gmail installed the mail goes to Gmail.
        addMailer("com.google.android.gm");
        // With storage already granted, the second click is expected to go straight to the
        // chooser.
        feedback.performClick(a.getPreferenceScreen());
        mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Once com.google.android.gm resolves, the mail is aimed at that package.
        assertEquals("com.google.android.gm", mail.getPackage());
    }
}
