package com.zenvetia.ime.freewriter.keyboard;

import com.zenvetia.ime.freewriter.R;

/** Punctuation and symbols; its back key returns to the keyboard it was opened from. */
public class SymbolKeyboard extends BaseKeyboard {
    @Override
    protected int getKeyboardLayout() {
        return R.xml.symbol;
    }

    @Override
    public void onKey(int aPrimaryCode, int[] aKeyCodes) {
        if (aPrimaryCode == KEYCODE_BACK) {
            mInputMethodService.symbolSwitchBack();
        } else {
            super.onKey(aPrimaryCode, aKeyCodes);
        }
    }
}
