/*
 * Checks what each edition decides about licensing, using Robolectric with a local LicenseServer
 * started before every test. The Play-edition cases drive an ImeHost and read Const.isLiteVersion
 * and the keyboard that the switch key reaches. The other editions are reached through edition(),
 * whose context reports a chosen package name, and are checked by calling ValidChecker.isValid
 * directly. That check reports to mHandler on the main looper, and waitFor pumps that looper until
 * the expected state holds. The last test calls PPLicenseChecker and JNISDK_LITE directly for a
 * refused registration.
 */
package com.zenvetia.ime.freewriter.licence;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.ImeHost;
import com.zenvetia.ime.freewriter.LVLChecker;
import com.zenvetia.ime.freewriter.PPLicenseChecker;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.ValidChecker;
import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.lite.LicenseServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The licence check at input start in each edition; the other editions through a context that names them. */
@RunWith(RobolectricTestRunner.class)
public class LicenceEditionsTest {
    /**
     * Message codes in arrival order, filled only while the main looper runs, so tests read them
     * after waitFor.
     */
    private final List<Integer> mMessages = new ArrayList<>();
    /**
     * Bound to the main looper, so its messages arrive when that looper is idled, as waitFor does.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message aMsg) {
            mMessages.add(aMsg.what);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Static state such as Const.isLiteVersion lives across tests in one JVM, so it is reset
        // first and the lite assertions below see only this test's work.
        ImeHost.resetStatics();
        // Started for each test so that the checks which ask the server get an answer.
        LicenseServer.start();
    }

    /**
     * Only getPackageName is overridden; every other call, such as resources and system services,
     * still goes to the test application.
     */
    static Context edition(final String aPackage) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return aPackage;
            }
        };
    }

    /** Runs the main looper until aDone holds, for at most 10 s. */
    static void waitFor(BooleanSupplier aDone) throws InterruptedException {
        // 200 rounds of a 50 ms sleep make the 10 s limit; the condition is checked before each
        // sleep, so a state already reached returns at once.
        for (int i = 0; i < 200 && !aDone.getAsBoolean(); i++) {
            Thread.sleep(50);
            // The sleep lets background threads work, and idling then delivers what they posted to
            // the main looper, such as mHandler's messages.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop so that a timeout fails with a message instead of returning
        // quietly.
        assertTrue("timed out", aDone.getAsBoolean());
    }

    @Test
    public void playEditionUnpaidIsLiteAndEnglishOnly() {
        // No licensed() call, so the Play edition starts unpaid.
        ImeHost host = new ImeHost().bindText();
        assertTrue(Const.isLiteVersion);
        assertFalse(Utility.isAllFunctionsEnabled(host.ime));
        // Unpaid, the switch key is expected to stay on EnglishKeyboard.
        host.type(BaseKeyboard.KEYCODE_SWITCH_KEYBOARD);
        assertTrue(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
    }

    @Test
    public void playEditionBoughtInTestIsFull() {
        ImeHost host = new ImeHost().licensed().bindText();
        assertFalse(Const.isLiteVersion);
        // 4 is the mode that licensed() is expected to leave behind.
        assertEquals(4, Settings.getActiveLicenseMode(host.ime));
        host.type(BaseKeyboard.KEYCODE_SWITCH_KEYBOARD);
        assertFalse(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
    }

    @Test
    public void officialEditionRefusedByGooglePlayIsEnglishOnly() throws Exception {
        Context official = edition("com.zenvetia.ime.freewriter");
        // A non-zero value is stored first, so the assert on 0 below shows that the check
        // overwrote it.
        Settings.setLVLValid(official, 1); // an earlier result, written by the test
        ValidChecker.isValid(official, mHandler);
        // The test waits for both the checker's finish flag and a handler message, so the reads
        // below come after the check has finished and reported.
        waitFor(() -> LVLChecker.mbCheckfinish && !mMessages.isEmpty());
        // What the IME decides from: not a lite edition, LVL result 0, so English only.
        assertFalse(Utility.isLiteVersion(official));
        assertEquals(0, Settings.getLVLValid(official));
        assertFalse(Utility.isAllFunctionsEnabled(official));
    }

    @Test
    public void chinaEditionCodeRefusedByServerIsLite() throws Exception {
        Context china = edition("com.zenvetia.ime.freewriter.cn");
        // The .cn package is expected to select check mechanism 2.
        assertEquals(2, Utility.getLicenseCheckMechanism(china));
        // An activation that only the test records; the server is asked and refuses it.
        shadowOf(AccountManager.get(china)).addAccount(new Account("user@example.com", "com.google"));
        Settings.setAccount(china, "user@example.com");
        Settings.setProductSNCode(china, "SN-0001");
        // Mode 1 is stored first, so the assert that it falls to 0 shows the refusal cleared it.
        Settings.setActiveLicenseMode(china, 1);
        ValidChecker.isValid(china, mHandler);
        waitFor(() -> !mMessages.isEmpty());
        // The first message to arrive is expected to carry code 101.
        assertEquals(101, (int) mMessages.get(0));
        assertEquals(0, Settings.getActiveLicenseMode(china));
        assertTrue(Const.isLiteVersion);
        assertFalse(Utility.isAllFunctionsEnabled(china));
        // The refusal is shown to the user as the serial-number error text.
        assertEquals(china.getString(R.string.setting_active_code_error_sn), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorAnswerGivesItsCodeAndNoRecord() {
        Context context = RuntimeEnvironment.getApplication();
        String path = context.getApplicationInfo().dataDir + "/";
        // Builds the body of a register request; the upper-case and lower-case forms of the
        // account go in the argument positions that getUrlData takes.
        String data = PPLicenseChecker.getUrlData("register", "SN-0001", "USER@EXAMPLE.COM", 2, "user@example.com");
        assertEquals(PPLicenseChecker.RET_SNID_ERR,
                new PPLicenseChecker(context).doServerChecker(PPLicenseChecker.URL, data, "USER@EXAMPLE.COM", path));
        // Verifying a payment file in the same data directory then gives ERR_FILE, so the refused
        // answer left no record there.
        assertEquals(JNISDK_LITE.ERR_FILE, JNISDK_LITE.VerifyPaymentFile2(path.getBytes(), "USER@EXAMPLE.COM".toCharArray(), 10));
    }
}
