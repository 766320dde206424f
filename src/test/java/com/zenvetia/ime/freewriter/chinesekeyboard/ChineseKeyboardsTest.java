/*
 * Each test binds a licensed IME to a plain text field and presses the switch key until the wanted
 * Chinese keyboard is current. It then types that keyboard's input code as code points and works
 * the two bars by button text: a pick in mCandidateView commits a character, after which
 * mRelationView offers words that follow it. shown and pick both read the children of the bar
 * layout's linearLayout1 and cast each to Button. mHost is set only by start, so start must run
 * before any other helper.
 */
package com.zenvetia.ime.freewriter.chinesekeyboard;

import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvetia.ime.freewriter.ImeHost;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.keyboard.CandidateController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Typing a character with each Chinese keyboard, then picking a word associated with it. */
@RunWith(RobolectricTestRunner.class)
public class ChineseKeyboardsTest {
    private ImeHost mHost;

    /**
     * licensed() comes before bindText() because the licence has to be in place when input starts.
     * use gives up after ten presses of the switch key, and the assertTrue then fails the test.
     */
    private ChineseBaseKeyBoard start(Class<? extends ChineseBaseKeyBoard> aKeyboard) {
        mHost = new ImeHost().licensed().bindText();
        assertTrue(mHost.use(aKeyboard));
        return (ChineseBaseKeyBoard) mHost.ime.getCurrentKeyboard();
    }

    private static List<String> shown(CandidateController aBar) {
        LinearLayout ll = aBar.getLayout().findViewById(R.id.linearLayout1);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < ll.getChildCount(); i++) {
            items.add(((Button) ll.getChildAt(i)).getText().toString());
        }
        return items;
    }

    private static void pick(CandidateController aBar, String aText) {
        LinearLayout ll = aBar.getLayout().findViewById(R.id.linearLayout1);
        for (int i = 0; i < ll.getChildCount(); i++) {
            Button button = (Button) ll.getChildAt(i);
            // Matching is exact and stops at the first button with that text.
            if (button.getText().toString().equals(aText)) {
                button.performClick();
                ImeHost.idle();
                return;
            }
        }
        // The failure message lists every text the bar shows, so a wrong candidate set can be seen
        // in the report.
        fail(aText + " not among " + shown(aBar));
    }

    /** Types aCode, picks aChar and then the associated aNext; the field ends as aChar + aNext. */
    private void typePickAndAssociate(ChineseBaseKeyBoard aKeyboard, String aCode, String aChar, String aNext) {
        mHost.type(aCode);
        pick(aKeyboard.mCandidateView, aChar);
        // After the pick, the field holds only aChar, so the typed code was not left in the field.
        assertEquals(aChar, mHost.text());
        pick(aKeyboard.mRelationView, aNext);
        assertEquals(aChar + aNext, mHost.text());
    }

    @Test
    public void zhuyin() {
        typePickAndAssociate(start(Zhuyin.class), "ㄓㄨㄥ", "中", "國");
    }

    @Test
    public void pinyin() {
        typePickAndAssociate(start(Pinyin.class), "guo", "国", "家"); // simplified
    }

    @Test
    public void cangjieHasItsOwnDictionary() {
        ChineseBaseKeyBoard kb = start(Cangjie.class);
        mHost.type("hi"); // a Quick Cangjie code
        // On this keyboard "hi" gives no candidates, while on QKCangjie the same code gives 我 and
        // 的. The two deletes then clear both letters before "ab" is typed.
        assertEquals(Arrays.asList(), shown(kb.mCandidateView));
        mHost.type(ChineseBaseKeyBoard.DELETE, ChineseBaseKeyBoard.DELETE);
        typePickAndAssociate(kb, "ab", "明", "天");
    }

    @Test
    public void quickCangjie() {
        ChineseBaseKeyBoard kb = start(QKCangjie.class);
        assertNotNull(kb.mCurrentKeyboard.searchKey(-106).icon);
        typePickAndAssociate(kb, "hi", "我", "們"); // 我 and 的 share the code
        // The candidate bar is read after both picks, and it still shows the candidates of "hi" in
        // this order.
        assertEquals(Arrays.asList("我", "的"), shown(kb.mCandidateView));
    }

    @Test
    public void deleteSpaceNoMatchPunctuationAndRestart() {
        ChineseBaseKeyBoard kb = start(Zhuyin.class);
        mHost.type("ㄓㄨㄥˋ");
        assertEquals(Arrays.asList("重", "眾", "種"), shown(kb.mCandidateView));
        // The space key's label follows the composing state: it reads Compose while a tone mark is
        // typed, and Tone 1 once DELETE has removed ˋ.
        assertEquals("Compose", kb.mCurrentKeyboard.searchKey(' ').label);
        mHost.type(ChineseBaseKeyBoard.DELETE);
        assertEquals("Tone 1", kb.mCurrentKeyboard.searchKey(' ').label);
        mHost.type(' ');                // composes the first candidate of ㄓㄨㄥ
        assertEquals("中", mHost.text());
        assertEquals(Arrays.asList("國", "文", "心"), shown(kb.mRelationView));
        // With nothing composing, space reaches the field as a plain space.
        mHost.type(' ');                // no code: a space
        assertEquals("中 ", mHost.text());
        mHost.type("ㄅㄅ");             // no such sound
        assertEquals(Arrays.asList(), shown(kb.mCandidateView));
        // A code with no candidates makes space commit nothing, so the field is unchanged.
        mHost.type(' ');
        assertEquals("中 ", mHost.text());
        // These three code points are sent as keys as they stand, and the field gains exactly the
        // three characters that the next assertion expects.
        mHost.type(12290, 65292, 12289);
        assertEquals("中 。，、", mHost.text());
        mHost.bindText();               // a new input start finishes the keyboard twice
        // The trailing space composes the first candidate of ㄓㄨㄥ, as the first space above did,
        // which shows that typing still works after the restart.
        mHost.type("ㄓㄨㄥ ");
        assertEquals("中 。，、中", mHost.text());
    }
}
