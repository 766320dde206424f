/*
 * Covers the IME's start-up and support paths: copying core files into the app's data directory,
 * refusing to start when storage is short, turning a thread crash into a report dialog on the
 * settings screen, and the prompt shown when GET_ACCOUNTS is marked "Silence". Each new ImeHost
 * counts as an IME start, and the core-file test builds several in a row to watch the copy
 * decision. The crash test registers a mail app so that the dialog's send button can open a
 * chooser, then checks that the report is attached or deleted. The prompt tests vary the
 * permission grant and the keyguard state, then read the latest alert dialog.
 */
package com.zenvetia.ime.freewriter.support;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.zenvetia.ime.freewriter.FreeWriterIme;
import com.zenvetia.ime.freewriter.ImeHost;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.chinesekeyboard.Zhuyin;
import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;
import com.zenvetia.ime.freewriter.preference.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The IME's start-up (core files, storage), its crash report and its "Silence" permission prompt. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    /**
     * Each of these files must be non-empty after the first start.
     */
    private static final String[] CORE_FILES = {"ppenbig.bin", "ai.dat", "pphkcj.bin", "pphkqk.bin", "ppgbpy.bin", "ppb5zy.bin"};
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void coreFilesAreCopiedOncePerVersionAndAMissingOneAgain() throws Exception {
        // The first ImeHost both copies the files and supplies the data directory.
        File dir = new File(new ImeHost().ime.getApplicationInfo().dataDir);
        for (String name : CORE_FILES) {
            assertTrue(name, new File(dir, name).length() > 0);
        }
        File big = new File(dir, "ppenbig.bin");
        // Cut down to one byte, so any later copy shows up as a change in length.
        shorten(big);
        new ImeHost();                                  // same version: left as it is
        // Still one byte: a start with the same version leaves even a changed file alone.
        assertEquals(1, big.length());

        new File(dir, "ppgbpy.bin").delete();
        new ImeHost();                                  // one missing: every core file again
        assertTrue(new File(dir, "ppgbpy.bin").exists());
        // Back to 80 bytes, so the shortened file was replaced along with the missing one.
        assertEquals(80, big.length());

        shorten(big);
        // Raising versionCode makes the next start count as a new version.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = 2;
        new ImeHost();                                  // a new version: replaced
        assertEquals(80, big.length());
    }

    private static void shorten(File aFile) throws Exception {
        try (FileOutputStream out = new FileOutputStream(aFile)) {
            out.write('x');
        }
    }

    /** Records the IME hiding itself. */
    public static class HideRecordingIme extends FreeWriterIme {
        /**
         * Counted down once; the test waits on it, because the hide call can arrive after setup
         * returns.
         */
        final CountDownLatch mHidden = new CountDownLatch(1);

        @Override
        public void requestHideSelf(int aFlags) {
            mHidden.countDown();
        }
    }

    @Test
    public void shortStorageShowsTheErrorAndHidesTheKeyboard() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 100, 100);  // 400 KB free
        // Static state is reset so that the service below starts as though it were the first.
        ImeHost.resetStatics();
        // setupService creates the subclass, so its requestHideSelf override records the hide.
        HideRecordingIme ime = Robolectric.setupService(HideRecordingIme.class);
        assertEquals(mApp.getString(R.string.ime_error_miss_corefiles), ShadowToast.getTextOfLatestToast());
        // No keyboard was created, and the core files were not copied.
        assertNull(ime.getCurrentKeyboard());
        assertFalse(new File(ime.getApplicationInfo().dataDir, "ppenbig.bin").exists());
        // Waits up to 3 s for the hide.
        assertTrue(ime.mHidden.await(3, TimeUnit.SECONDS));
    }

    @Test
    public void aCrashOpensTheReportDialogWhoseSendAttachesAndCancelDeletes() throws InterruptedException {
        shadowOf(mApp).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("me@gmail.com", "com.google"));
        // A plain mail app gives the send button an activity to reach.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The test method declares only InterruptedException, so the checked MIME exception is
        // rethrown as an AssertionError.
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(mail, filter);

        // Send: the report goes with the mail.
        Intent crash = crash();
        // The report's path travels as the CRASH_REPORT extra on the settings intent.
        String report = crash.getStringExtra(PPSettingsActivity.CRASH_REPORT);
        pressCrashDialog(crash, DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        Intent mailIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> streams = mailIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first stream URI ends with the report file's name.
        assertTrue(streams.toString(), streams.get(0).toString().endsWith(new File(report).getName()));

        // Cancel: the report is deleted.
        crash = crash();
        report = crash.getStringExtra(PPSettingsActivity.CRASH_REPORT);
        // The file exists before the cancel, so its absence afterwards shows that the cancel
        // deleted it.
        assertTrue(new File(report).exists());
        pressCrashDialog(crash, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new File(report).exists());
    }

    /**
     * A crash on a thread of a new IME after the settings screen, which installs its own handler,
     * was opened; returns the settings screen intent that the IME started.
     */
    private Intent crash() throws InterruptedException {
        new ImeHost().bindText();
        Robolectric.buildActivity(PPSettingsActivity.class).setup();
        // Cleared so that the only started activity read afterwards is the one the crash causes.
        shadowOf(mApp).clearNextStartedActivities();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join waits until the thread has died, and its uncaught-exception handler runs before
        // that, so the intent is there to read.
        thread.join();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PPSettingsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the settings screen for aCrash and presses aButton of its crash dialog, which closes the screen. */
    private void pressCrashDialog(Intent aCrash, int aButton) {
        PPSettingsActivity settings = Robolectric.buildActivity(PPSettingsActivity.class, aCrash).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert dialog must carry the crash prompt title.
        assertEquals(mApp.getString(R.string.com_crashlytics_CrashSubmissionPromptTitle), shadowOf(dialog).getTitle().toString());
        dialog.getButton(aButton).performClick();
        // Runs the button's posted work so that the finish can be seen.
        ImeHost.idle();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aPermissionRefusedForGoodBringsUpThePrompt() {
        // Marked "Silence" before the start, which the test expects to bring up the prompt.
        Settings.setPermissionState(mApp, Manifest.permission.GET_ACCOUNTS, "Silence");
        ImeHost host = new ImeHost().bindText();
        // The prompt is posted, so the looper is idled before the dialog is read.
        ImeHost.idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.Com_Permission_GetAccount_Fail_Warning_Title), shadowOf(prompt).getTitle().toString());
        assertTrue(prompt.isShowing());
        host.ime.onEvaluateFullscreenMode(); // the framework asks again while it shows

        // Granted later: the next input start closes it, and Home is watched no more.
        shadowOf(mApp).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        host.bindText();
        assertFalse(prompt.isShowing());
        // No receiver for ACTION_CLOSE_SYSTEM_DIALOGS remains once the prompt has closed.
        assertFalse(shadowOf(mApp).hasReceiverForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));
    }

    @Test
    public void anInputMethodClosedBeforeThePromptIsDueShowsNone() {
        Settings.setPermissionState(mApp, Manifest.permission.GET_ACCOUNTS, "Silence");
        ImeHost host = new ImeHost().bindText();        // the prompt is due 500 ms after the start
        // Destroyed before the looper runs, so the prompt never appears.
        host.ime.onDestroy();
        ImeHost.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void thePromptFinishesTheChineseKeyboardItReplacesWithEnglish() {
        // Locked, no prompt is shown; unlocked, the prompt shows; in both cases English replaces
        // Zhuyin.
        for (boolean locked : new boolean[]{true, false}) {
            shadowOf(mApp).grantPermissions(Manifest.permission.GET_ACCOUNTS);
            ImeHost host = new ImeHost().licensed().bindText();
            // use() must reach Zhuyin, which the licensed host allows.
            assertTrue(host.use(Zhuyin.class));
            BaseKeyboard zhuyin = host.ime.getCurrentKeyboard();

            shadowOf(mApp).denyPermissions(Manifest.permission.GET_ACCOUNTS);
            Settings.setPermissionState(mApp, Manifest.permission.GET_ACCOUNTS, "Silence");
            // The keyguard's restricted input mode follows the loop's locked value.
            shadowOf(mApp.getSystemService(KeyguardManager.class)).setInRestrictedInputMode(locked);
            host.bindText();                            // back in the field: Zhuyin, then the prompt
            ImeHost.idle();
            assertEquals(!locked, ShadowAlertDialog.getLatestAlertDialog() != null);
            assertTrue(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
            // The replaced Zhuyin keyboard keeps no input view, so it was finished and not just
            // hidden.
            assertNull(zhuyin.getInputView());
        }
    }
}
