/*
 * Checks keyboard choice and key handling through ImeHost. key scans the current input view's
 * Keyboard for a key by its first code and returns null when none matches, so the tests can assert
 * which keys a layout has. menu opens the switch menu and reads its rows from the latest dialog;
 * press looks up each character's key and sends that key's code. Calling bind again with another
 * input type restarts input on the same field, which is how the keyboard's response to field type,
 * licence and locale is checked.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.app.AlertDialog;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.BaseInputConnection;

import com.zenvetia.ime.freewriter.ImeHost;
import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The keyboard framework and the English, phone, symbol and emoji keyboards, from the IME. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardsTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    /**
     * Only codes[0] is compared, so a key that carries the code only in a later slot is not found.
     */
    private static Keyboard.Key key(ImeHost aHost, int aCode) {
        for (Keyboard.Key key : ((KeyboardView) aHost.ime.getCurrentKeyboard().getInputView()).getKeyboard().getKeys()) {
            if (key.codes[0] == aCode) {
                return key;
            }
        }
        return null;
    }

    /** The switch menu's rows; the menu is closed again unless aKeepOpen. */
    private static List<String> menu(ImeHost aHost, boolean aKeepOpen) {
        aHost.ime.showSwitchKeyboardMenu();
        // This is the dialog that showSwitchKeyboardMenu has just shown; its rows come from the
        // shadow's item list.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<String> items = new ArrayList<String>();
        for (CharSequence item : org.robolectric.Shadows.shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        // The menu is left open only when the caller goes on to click a row in it.
        if (!aKeepOpen) {
            dialog.dismiss();
        }
        return items;
    }

    @Test
    public void keyboardFollowsTheFieldType() {
        ImeHost host = new ImeHost().licensed().bind(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        assertTrue(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
        assertNotNull(key(host, '@'));
        host.bind(TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        assertNotNull(key(host, '/'));
        // Each bind replaces the layout: the URI layout has '/' but no '@', and the password
        // layout has neither.
        assertNull(key(host, '@'));
        host.bind(TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        assertTrue(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
        assertNull(key(host, '/'));
        // Number, date-time and phone fields all get the phone keyboard.
        for (int type : new int[]{InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_DATETIME, InputType.TYPE_CLASS_PHONE}) {
            host.bind(type);
            assertTrue(host.ime.getCurrentKeyboard() instanceof PhoneKeyboard);
        }
        host.bind(TEXT);
        assertTrue("the first text field gets handwriting", host.ime.getCurrentKeyboard() instanceof GridHandwriteKeyboard);
        assertTrue(host.use(EnglishKeyboard.class));
        // The English keyboard, chosen before the password field was bound, is the one the next
        // plain text field gets.
        host.bind(TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).bind(TEXT);
        assertTrue("a later text field gets the last keyboard used", host.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
    }

    @Test
    public void englishKeysReachTheField() {
        // Unlicensed. In this multi-line field, ENTER ends up in the text as a newline.
        ImeHost host = new ImeHost().bind(TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        assertTrue(host.use(EnglishKeyboard.class));
        // Worked trace: shift capitalises only the h, giving "Hi"; then a space and "yoo"; DELETE
        // removes the last o; ENTER adds "\n", for "Hi yo\n".
        host.type(BaseKeyboard.KEYCODE_SHIFT).type("hi").type(BaseKeyboard.KEYCODE_SPACE).type("yoo")
                .type(BaseKeyboard.KEYCODE_DELETE).type(BaseKeyboard.KEYCODE_ENTER);
        assertEquals("Hi yo\n", host.text());
    }

    @Test
    public void englishFollowsPunctuationWithASpaceOnlyWithAutoSpaceInPlainText() {
        ImeHost host = new ImeHost().licensed().bind(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        autoSpace(true);
        // Email and password fields get no space after '.', even with auto space on, while the
        // plain text field gets one.
        assertEquals("a.b", host.type("a.b").text());
        // Binding again keeps the field's text, so the field is emptied before each new round of
        // typing.
        host.bind(TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).field.setText("");
        assertEquals("a.b", host.type("a.b").text());
        host.bind(TEXT).field.setText("");
        assertTrue(host.use(EnglishKeyboard.class));
        assertEquals("ok. ", host.type("ok.").text());
        autoSpace(false);
        host.field.setText("");
        // With auto space off, plain text gets no space after '.' either.
        assertEquals("ok.", host.type("ok.").text());
    }

    /** Auto space as the settings screen's check box stores it. */
    private static void autoSpace(boolean aOn) {
        // commit writes synchronously, so the value is stored before the next key is typed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_space_key", aOn).commit();
    }

    @Test
    public void phoneKeysReachTheField() {
        ImeHost host = new ImeHost().licensed().bind(InputType.TYPE_CLASS_PHONE);
        // Each of '+', '-', '#' and '*' must be a key on the phone layout, or press fails with "no
        // key".
        assertEquals("+886-2#5*", press(host, "+886-2#5*"));
        host.bind(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME).field.setText("");
        // The time and date layouts must carry ':' and '/' respectively.
        assertEquals("10:30", press(host, "10:30"));
        host.bind(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE).field.setText("");
        assertEquals("12/31", press(host, "12/31"));
    }

    /** Presses the keys of the current layout that carry aText's characters; returns the field's text. */
    private static String press(ImeHost aHost, String aText) {
        // The text is read as chars, and each char must match some key's first code.
        for (char c : aText.toCharArray()) {
            Keyboard.Key key = key(aHost, c);
            assertNotNull("no key " + c, key);
            aHost.type(key.codes[0]);
        }
        return aHost.text();
    }

    @Test
    public void symbolAndEmojiKeyboardsGoBackToTheKeyboardBefore() {
        ImeHost host = new ImeHost().bind(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        host.type(BaseKeyboard.KEYCODE_SYMBOL);
        assertTrue(host.ime.getCurrentKeyboard() instanceof SymbolKeyboard);
        // On the symbol keyboard, typed code points reach the field, and BACK returns to the
        // English keyboard it was opened from.
        host.type("，!").type(BaseKeyboard.KEYCODE_BACK);
        assertTrue(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
        host.type(BaseKeyboard.KEYCODE_EMOJI);
        assertTrue(host.ime.getCurrentKeyboard() instanceof EmojiKeyboard);
        host.type(0x1F600).type(BaseKeyboard.KEYCODE_BACK);
        assertTrue(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
        assertEquals("，!\uD83D\uDE00", host.text());
    }

    @Test
    public void switchKeyAndMenuOfferOnlyWhatTheLicenceAndLocaleAllow() {
        ImeHost lite = new ImeHost().bind(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        lite.type(BaseKeyboard.KEYCODE_SWITCH_KEYBOARD);
        // Without a licence, the switch key leaves the English keyboard in place and the menu has
        // a single row.
        assertTrue("lite stays on English", lite.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
        assertEquals(1, menu(lite, false).size());

        ImeHost full = new ImeHost().licensed().bind(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // With a licence and the default locale, the menu has six rows, and one switch press from
        // English goes to the grid handwriting keyboard.
        assertEquals(6, menu(full, false).size());
        full.type(BaseKeyboard.KEYCODE_SWITCH_KEYBOARD);
        assertTrue(full.ime.getCurrentKeyboard() instanceof GridHandwriteKeyboard);
        List<String> items = menu(full, true);
        assertEquals("English", items.get(0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Clicks the last row by position; afterwards the keyboard is still the grid and the
        // dialog has closed.
        dialog.getListView().performItemClick(null, items.size() - 1, 0);
        ImeHost.idle();
        assertTrue("the last row opens the system picker", full.ime.getCurrentKeyboard() instanceof GridHandwriteKeyboard);
        assertFalse(dialog.isShowing());

        RuntimeEnvironment.setQualifiers("ja-rJP");
        ImeHost japan = new ImeHost().licensed().bind(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // In a Japanese locale the menu has two rows, and two switch presses land on English
        // again.
        assertEquals(2, menu(japan, false).size());
        japan.type(BaseKeyboard.KEYCODE_SWITCH_KEYBOARD).type(BaseKeyboard.KEYCODE_SWITCH_KEYBOARD);
        assertTrue(japan.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
    }

    @Test
    public void caretAtTheStartDropsTheComposingText() {
        ImeHost host = new ImeHost().bindText();
        host.ime.getCurrentInputConnection().setComposingText("ab", 1);
        // Reports the caret moving from 2 to 0 while the composing region still spans 0 to 2.
        // Afterwards there is no composing span, which getComposingSpanStart shows as -1, but the
        // text stays.
        host.ime.onUpdateSelection(2, 2, 0, 0, 0, 2);
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(host.field.getText()));
        assertEquals("ab", host.text());
    }
}
