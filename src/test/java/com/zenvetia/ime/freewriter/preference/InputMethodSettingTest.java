/*
 * Checks that switching Pinyin off and on again in InputMethodSettingActivity reaches a running,
 * licensed IME. After each click on the setting the test binds the text field again. It then reads
 * which keyboards seven presses of the switch key reach, and which items the switch menu lists.
 * Zhuyin stays present throughout, and Pinyin is present only while it is switched on.
 */
package com.zenvetia.ime.freewriter.preference;

import com.zenvetia.ime.freewriter.ImeHost;
import com.zenvetia.ime.freewriter.chinesekeyboard.Pinyin;
import com.zenvetia.ime.freewriter.chinesekeyboard.Zhuyin;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A keyboard turned off in the input method settings leaves the running IME's switch key and menu. */
@RunWith(RobolectricTestRunner.class)
public class InputMethodSettingTest {
    private static Set<Class<?>> cycle(ImeHost aHost) {
        Set<Class<?>> seen = new HashSet<>();
        // Seven presses, each recording the class of the current keyboard; the set counts a
        // keyboard reached twice only once.
        for (int i = 0; i < 7; i++) {
            aHost.type(BaseKeyboard.KEYCODE_SWITCH_KEYBOARD);
            seen.add(aHost.ime.getCurrentKeyboard().getClass());
        }
        return seen;
    }

    private static List<CharSequence> menu(ImeHost aHost) {
        // The menu is shown and then dismissed so that no dialog stays open, and its items are
        // still read from the shadow afterwards.
        aHost.ime.showSwitchKeyboardMenu();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test
    public void keyboardTurnedOffIsSkippedUntilTurnedOnAgain() {
        ImeHost host = new ImeHost().licensed().bindText();
        InputMethodSettingActivity screen = Robolectric.buildActivity(InputMethodSettingActivity.class).setup().get();
        // The setting starts on, so the first click turns it off (false) and the second turns it
        // back on (true).
        for (boolean on : new boolean[]{false, true}) {
            screen.findPreference("setting_ime_pinyin_key").performClick(screen.getPreferenceScreen());
            assertEquals(on, HWSettings.mEnablePinyinIM);
            host.bindText(); // back in the field
            Set<Class<?>> seen = cycle(host);
            assertTrue(seen.toString(), seen.contains(Zhuyin.class));
            assertEquals(seen.toString(), on, seen.contains(Pinyin.class));
            // The menu item is matched by its label "Pinyin".
            assertEquals(on, menu(host).contains("Pinyin"));
        }
        // After both rounds the menu still lists Zhuyin.
        assertTrue(menu(host).contains("Zhuyin"));
    }
}
