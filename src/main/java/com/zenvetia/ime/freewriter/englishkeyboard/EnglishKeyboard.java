package com.zenvetia.ime.freewriter.englishkeyboard;

import android.view.inputmethod.EditorInfo;

import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.preference.Settings;

/**
 * The QWERTY keyboard. Its bottom row follows the field: e-mail fields get "@" and ".", URL
 * fields "/" and ".com". Shift capitalises the next letter. With Auto space on, a punctuation mark
 * typed in a plain text field is followed by a space.
 */
public class EnglishKeyboard extends BaseKeyboard {
    private boolean mMailMode = false;
    private boolean mUrlMode = false;
    private boolean mShifted = false;

    public void enableMailMode(boolean aEnable) {
        mMailMode = aEnable;
    }

    public void enableUrlMode(boolean aEnable) {
        mUrlMode = aEnable;
    }

    @Override
    protected int getKeyboardLayout() {
        return R.xml.english;
    }

    @Override
    protected int getKeyboardMode() {
        if (mMailMode) {
            return R.id.mode_mail;
        } else if (mUrlMode) {
            return R.id.mode_url;
        }
        return R.id.mode_normal;
    }

    private void setShifted(boolean aShifted) {
        mShifted = aShifted;
        if (mKeyboardView != null) {
            mKeyboardView.setShifted(aShifted);
        }
    }

    @Override
    public void onKey(int aPrimaryCode, int[] aKeyCodes) {
        if (aPrimaryCode == KEYCODE_SHIFT) {
            setShifted(!mShifted);
        } else if (mShifted && Character.isLetter(aPrimaryCode)) {
            commitText(String.valueOf((char) Character.toUpperCase(aPrimaryCode)));
            setShifted(false);
        } else {
            super.onKey(aPrimaryCode, aKeyCodes);
            if (".,?!".indexOf(aPrimaryCode) >= 0 && isPlainTextField() && Settings.getAutoSpace(mInputMethodService)) {
                commitText(" ");
            }
        }
    }

    /** A text field that is not for mail, a URL or a password, where a space would break the entry. */
    private boolean isPlainTextField() {
        EditorInfo info = mInputMethodService.getCurrentInputEditorInfo();
        int variation = info.inputType & EditorInfo.TYPE_MASK_VARIATION;
        return !mMailMode && !mUrlMode && (info.inputType & EditorInfo.TYPE_MASK_CLASS) == EditorInfo.TYPE_CLASS_TEXT
                && variation != EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
                && variation != EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                && variation != EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD;
    }
}
