/*
 * Drives the handwriting keyboards with made-up touch events and reads the results from the IME
 * window and the window manager. write draws vertical strokes 30 px apart and then idles the main
 * looper so that recognition can run. candidates and pick read the Button children of
 * linearLayout1, and overlays lists the views that Robolectric's window manager holds. The
 * full-screen tests store the setting and grant overlay drawing before ImeHost is built, so both
 * are in place when bindText starts input.
 */
package com.zenvetia.ime.freewriter.handwrite;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvetia.ime.freewriter.ImeHost;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.preference.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Handwriting in a plain text field with the full licence: the grid pad and the full-screen pad. */
@RunWith(RobolectricTestRunner.class)
public class HandwriteTest {
    /** Writes aStrokes vertical strokes side by side, then waits past the write delay. */
    private static void write(View aPad, int aStrokes) {
        // All events share one down time and one event time, t; only the coordinates differ from
        // one event to the next.
        long t = SystemClock.uptimeMillis();
        for (int s = 0; s < aStrokes; s++) {
            // Stroke s runs at x = 20 + 30s, so two strokes sit at x 20 and x 50. Each stroke goes
            // down from y 10, moves through y 30, 50, 70 and 90, and lifts at y 110.
            int x = 20 + 30 * s;
            aPad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
            for (int i = 1; i <= 5; i++) {
                aPad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 10 + 20 * i, 0));
            }
            aPad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 110, 0));
        }
        // Five idles of 300 ms each move the main looper on by 1.5 s.
        for (int i = 0; i < 5; i++) {
            ImeHost.idle();
        }
    }

    private static LinearLayout candidates(ImeHost aHost) {
        return aHost.ime.getWindow().findViewById(R.id.linearLayout1);
    }

    /** Presses candidate aIndex and returns its text. */
    private static String pick(ImeHost aHost, int aIndex) {
        // aIndex must be below the bar's child count; otherwise getChildAt returns null and
        // getText throws.
        Button button = (Button) candidates(aHost).getChildAt(aIndex);
        String text = button.getText().toString();
        button.performClick();
        ImeHost.idle();
        return text;
    }

    private static List<View> overlays(ImeHost aHost) {
        WindowManager wm = (WindowManager) aHost.ime.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists the views added to the window manager and not yet removed, and that
        // list is how the tests check whether a pad is shown.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void gridPadCommitsTheChosenCandidate() {
        ImeHost host = new ImeHost().licensed().bindText();
        GridHandwriteKeyboard kb = (GridHandwriteKeyboard) host.ime.getCurrentKeyboard();
        // The exact class is compared, not instanceof, so a subclass of the grid keyboard would
        // fail here.
        assertEquals(GridHandwriteKeyboard.class, kb.getClass());

        write(kb.mPad, 1);
        assertTrue(candidates(host).getChildCount() > 1);
        String first = ((Button) candidates(host).getChildAt(0)).getText().toString();
        String a = pick(host, 1);
        assertEquals(a, host.text());
        // Once a candidate is picked, the bar is emptied.
        assertEquals(0, candidates(host).getChildCount());

        write(kb.mPad, 2);
        // Two strokes must give a different top candidate from one stroke, so the second result is
        // not a repeat of the first.
        assertNotEquals(first, ((Button) candidates(host).getChildAt(0)).getText().toString());
        String b = pick(host, 0);
        assertEquals(a + b, host.text());
        // Space and then two deletes: the first delete removes the space and the second removes b,
        // which leaves a as long as b is one character.
        host.type(BaseKeyboard.KEYCODE_SPACE, BaseKeyboard.KEYCODE_DELETE, BaseKeyboard.KEYCODE_DELETE);
        assertEquals(a, host.text());
    }

    @Test
    public void inAJapaneseLocaleTheGridPadAnswersFromTheJapaneseData() throws Exception {
        // The locale is set before ImeHost creates the IME, so the IME starts up in Japanese.
        RuntimeEnvironment.setQualifiers("ja-rJP");
        ImeHost host = new ImeHost().licensed().bindText();
        GridHandwriteKeyboard kb = (GridHandwriteKeyboard) host.ime.getCurrentKeyboard();
        List<String> japanese = new ArrayList<>();
        // The first space-separated token on each line of ai_jis.dat, in the app's data folder, is
        // taken as a character that the Japanese data can give.
        for (String line : Files.readAllLines(new File(host.ime.getApplicationInfo().dataDir, "ai_jis.dat").toPath())) {
            japanese.add(line.split(" ")[0]);
        }
        write(kb.mPad, 1);
        String a = pick(host, 0);
        write(kb.mPad, 2);
        String b = pick(host, 0);
        assertNotEquals(a, b);
        // The message a + b shows both picks if the check fails.
        assertTrue(a + b, japanese.contains(a) && japanese.contains(b));
        assertEquals(a + b, host.text());
    }

    @Test
    public void fullScreenPadWritesInAnOverlayAndTogglesWithTheGrid() {
        Settings.setUseFullScreen(RuntimeEnvironment.getApplication(), true);
        ShadowSettings.setCanDrawOverlays(true);
        ImeHost host = new ImeHost().licensed().bindText();
        FullscreenHandwriteKeyboard kb = (FullscreenHandwriteKeyboard) host.ime.getCurrentKeyboard();
        View pad = kb.mPad;
        // The pad is added to the window manager as a window of its own, of type
        // TYPE_APPLICATION_OVERLAY, instead of sitting inside the IME window.
        assertTrue(overlays(host).contains(pad));
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) pad.getLayoutParams()).type);

        write(pad, 2);
        // Picking index 2 needs at least three candidates from two strokes.
        String a = pick(host, 2);
        assertEquals(a, host.text());

        // The pad key goes back to the grid and takes the overlay away, then returns.
        host.type(GridHandwriteKeyboard.KEYCODE_FULLSCREEN);
        assertEquals(GridHandwriteKeyboard.class, host.ime.getCurrentKeyboard().getClass());
        assertFalse(overlays(host).contains(pad));
        // The toggle also writes false back to the stored setting, so it lasts beyond this
        // keyboard switch.
        assertFalse(Settings.getUseFullScreen(host.ime));
        host.type(GridHandwriteKeyboard.KEYCODE_FULLSCREEN);
        assertTrue(host.ime.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard);
    }

    @Test
    public void fullScreenPadStaysAloneInItsOverlayAfterARotation() {
        Settings.setUseFullScreen(RuntimeEnvironment.getApplication(), true);
        ShadowSettings.setCanDrawOverlays(true);
        ImeHost host = new ImeHost().licensed().bindText();
        FullscreenHandwriteKeyboard kb = (FullscreenHandwriteKeyboard) host.ime.getCurrentKeyboard();
        View pad = kb.mPad;
        // "+land" adds landscape to the current qualifiers, and the test then hands the new
        // configuration to the IME directly.
        RuntimeEnvironment.setQualifiers("+land");
        host.ime.onConfigurationChanged(host.ime.getResources().getConfiguration());
        ImeHost.idle();
        // The keyboard object is kept, but its mPad is a new view: the old pad has left the window
        // manager and the new one has been added.
        assertSame(kb, host.ime.getCurrentKeyboard());
        assertFalse(overlays(host).contains(pad));
        assertTrue(overlays(host).contains(kb.mPad));
    }

    @Test
    public void withoutTheOverlayPermissionTheGridPadIsUsed() {
        // Overlay drawing is not granted here, so the stored full-screen choice ends up with the
        // grid pad.
        Settings.setUseFullScreen(RuntimeEnvironment.getApplication(), true);
        ImeHost host = new ImeHost().licensed().bindText();
        GridHandwriteKeyboard kb = (GridHandwriteKeyboard) host.ime.getCurrentKeyboard();
        assertEquals(GridHandwriteKeyboard.class, kb.getClass());
        write(kb.mPad, 1);
        assertEquals(pick(host, 0), host.text());
    }

    @Test
    public void switchMenuMakesTheOverlayUntouchableUntilClosed() {
        Settings.setUseFullScreen(RuntimeEnvironment.getApplication(), true);
        ShadowSettings.setCanDrawOverlays(true);
        ImeHost host = new ImeHost().licensed().bindText();
        FullscreenHandwriteKeyboard kb = (FullscreenHandwriteKeyboard) host.ime.getCurrentKeyboard();

        host.type(BaseKeyboard.KEYCODE_SWITCH_MENU);
        // While the switch menu's dialog is showing, the overlay's layout params carry
        // FLAG_NOT_TOUCHABLE. Cancelling the dialog and running the looper clears the flag.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(untouchable(kb.mPad));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ImeHost.idle();
        assertFalse(untouchable(kb.mPad));
    }

    private static boolean untouchable(View aPad) {
        // Tests the single FLAG_NOT_TOUCHABLE bit of the flags field.
        return (((WindowManager.LayoutParams) aPad.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }
}
