package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;

/** The keyboard view that every keyboard of the input method draws its keys in. */
public class ZenvetiaSkbView extends KeyboardView {
    /** The background drawn behind the keys; null keeps the theme's. */
    public Drawable mBackground = null;

    public ZenvetiaSkbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setKeyboard(Keyboard keyboard) {
        super.setKeyboard(keyboard);
        if (mBackground != null) {
            setBackground(mBackground);
        }
    }

    /** A long press on the keyboard switch key opens the switch menu. */
    @Override
    protected boolean onLongPress(Keyboard.Key key) {
        if (key.codes[0] == BaseKeyboard.KEYCODE_SWITCH_KEYBOARD) {
            getOnKeyboardActionListener().onKey(BaseKeyboard.KEYCODE_SWITCH_MENU, null);
            return true;
        }
        return super.onLongPress(key);
    }
}
