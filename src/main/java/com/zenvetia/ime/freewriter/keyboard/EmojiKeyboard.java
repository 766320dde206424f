package com.zenvetia.ime.freewriter.keyboard;

import com.zenvetia.ime.freewriter.R;

/** Emoji; its back key returns to the keyboard it was opened from. */
public class EmojiKeyboard extends BaseKeyboard {
    @Override
    protected int getKeyboardLayout() {
        return R.xml.emoji;
    }

    @Override
    public void onKey(int aPrimaryCode, int[] aKeyCodes) {
        if (aPrimaryCode == KEYCODE_BACK) {
            mInputMethodService.emojiSwitchBack();
        } else {
            super.onKey(aPrimaryCode, aKeyCodes);
        }
    }
}
