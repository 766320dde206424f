package com.zenvetia.ime.freewriter;

import android.text.InputType;

import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: FreeWriterIme bound to a text field picks the English keyboard and types into it. */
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
}
