/*
 * Drives the settings screen's unlock entry and the account picker activity as a user would, with
 * Robolectric's shadows handling dialogs, started activities and permission grants. openSettings
 * grants GET_ACCOUNTS and adds a Google-type account before it builds PPSettingsActivity; unlock
 * then clicks the entry and chooses an item in the latest alert dialog. Each outcome is read from
 * the entry's summary, built as summary() builds it, from the entry's enabled state and from
 * Const.isLiteVersion. Every test starts from reset statics and a running LicenseServer, and the
 * two purchase tests differ only in whether ImeHost.licensed() placed a purchase first.
 */
package com.zenvetia.ime.freewriter.licence;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.widget.EditText;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.ImeHost;
import com.zenvetia.ime.freewriter.License_register;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;
import com.zenvetia.ime.freewriter.queryGoogleAccountActivity;
import com.zenvetia.lite.LicenseServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen's unlock entry (Play edition: activation code or purchase), and the account picker screen. */
@RunWith(RobolectricTestRunner.class)
public class LicenceUnlockTest {
    /**
     * Permissions and accounts set on this application are what the activities built in each test
     * see.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ImeHost.resetStatics();
        LicenseServer.start();
    }

    /** Opens the settings screen with a Google account, so it checks the licence instead of asking. */
    private PPSettingsActivity openSettings() {
        // Both the permission and the account are in place before setup(), because the screen
        // reads them while it is created.
        shadowOf(mApp).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("user@example.com", "com.google"));
        PPSettingsActivity settings = Robolectric.buildActivity(PPSettingsActivity.class).setup().get();
        // Lets the work that the screen posted while being created finish before anything is
        // clicked.
        ImeHost.idle();
        return settings;
    }

    /** Clicks the unlock entry and picks aItem: 0 activation code, 1 purchase. Returns the entry. */
    private Preference unlock(PPSettingsActivity aSettings, int aItem) {
        // The entry is found by the key stored in R.string.setting_ac_key, not by a literal
        // string.
        Preference pref = aSettings.findPreference(aSettings.getString(R.string.setting_ac_key));
        // The click listener is called directly; it opens the dialog of choices.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        // The dialog of choices is the latest alert dialog at this point, so clickOnItem(aItem)
        // chooses the path.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(aItem);
        // Runs the work that the choice posted, such as the purchase answer, before the caller
        // asserts.
        ImeHost.idle();
        return pref;
    }

    private String summary(String aState) {
        // Built the same way as the screen's own summary: the base text, " : ", then the state; a
        // base of "A" and a state of "B" give "A : B".
        return mApp.getString(R.string.setting_ac_summary) + " : " + aState;
    }

    @Test
    public void activationCodeRefusedShowsTheError() throws Exception {
        PPSettingsActivity settings = openSettings();
        Preference pref = unlock(settings, 0);
        // Item 0 is expected to start License_register for a result.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(License_register.class.getName(), started.intent.getComponent().getClassName());

        // Built from the captured intent, so the register screen receives whatever extras the
        // settings screen sent.
        License_register register = Robolectric.buildActivity(License_register.class, started.intent).setup().get();
        ((EditText) register.findViewById(R.id.register_serial)).setText("SN-0001");
        ((EditText) register.findViewById(R.id.register_email)).setText("user@example.com");
        // The answer from the server comes later, which is why the test waits for the toast.
        register.findViewById(R.id.register_button).performClick();
        String error = mApp.getString(R.string.setting_active_code_error_sn);
        // Reuses waitFor from LicenceEditionsTest to pump the main looper for up to 10 s.
        LicenceEditionsTest.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // When the code is refused, the register screen stays open and its result is still
        // RESULT_CANCELED.
        assertFalse(register.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(register).getResultCode());

        // The test passes the result back by hand, because it does not link the two activities.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(summary(mApp.getString(R.string.unlocked_not_yet)), pref.getSummary().toString());
        assertTrue(Const.isLiteVersion);
    }

    @Test
    public void purchaseIsAnsweredUnpaid() {
        Preference pref = unlock(openSettings(), 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog, closed by the answer
        assertTrue(Const.isLiteVersion);
        // Unpaid, the entry stays enabled and its summary still shows that nothing is unlocked
        // yet.
        assertTrue(pref.isEnabled());
        assertEquals(summary(mApp.getString(R.string.unlocked_not_yet)), pref.getSummary().toString());
    }

    @Test
    public void purchasePlacedByTheTestUnlocks() {
        PPSettingsActivity settings = openSettings();
        // The purchase is placed after the screen has opened, so it can only be found through
        // choosing item 1, not during setup.
        new ImeHost().licensed();
        Preference pref = unlock(settings, 1);
        assertFalse(Const.isLiteVersion);
        // Once unlocked by a purchase, the entry is disabled.
        assertFalse(pref.isEnabled());
        assertEquals(summary(mApp.getString(R.string.unlocked_by_purchase)), pref.getSummary().toString());
    }

    @Test
    public void accountPickerAfterThePermissionThenActivation() {
        // GET_ACCOUNTS is not granted here, so setup is expected to request the permission first.
        ActivityController<queryGoogleAccountActivity> controller = Robolectric.buildActivity(queryGoogleAccountActivity.class).setup();
        queryGoogleAccountActivity activity = controller.get();
        // Only one activity was started for a result, with code 103, so no picker was launched
        // alongside the request.
        assertEquals(103, shadowOf(activity).getNextStartedActivityForResult().requestCode); // asks, no picker yet
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The shadow grant is set as well, so that later permission checks also pass, not just the
        // callback below.
        shadowOf(mApp).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onRequestPermissionsResult(103, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The picker is looked for only after a pause and a resume, the point where the screen is
        // expected to check again.
        controller.pause().resume();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(104, picker.requestCode);
        // The picker is launched by its action string with request code 104.
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());

        // Hands back an account name in KEY_ACCOUNT_NAME, the way the picker would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        // The register screen is started plainly, not for a result.
        assertEquals(License_register.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Idled twice, since the finish is expected only after posted work, which may itself post
        // more, has run.
        ImeHost.idle();
        ImeHost.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingTheAccountPickerClosesWithoutAskingAgain() {
        shadowOf(mApp).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The same cancel path is checked on both screens that launch the picker.
        for (Class<? extends Activity> screen : Arrays.asList(queryGoogleAccountActivity.class, PPSettingsActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            Activity activity = controller.get();
            // With the permission granted beforehand, each screen goes straight to the picker with
            // code 104.
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(104, picker.requestCode);

            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
            controller.pause().resume();                // back from the picker, still no account
            // No second picker appears after the resume, so a cancel is final for that screen.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            ImeHost.idle();
            ImeHost.idle();
            // Each screen then closes itself once the posted work has run.
            assertTrue(activity.isFinishing());
        }
    }
}
