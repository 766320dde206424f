package com.zenvetia.ime.freewriter.handwrite;

import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;

// SKELETON: to be written (issue 6)
public class FullscreenHandwriteKeyboard extends BaseKeyboard {
    @Override
    protected int getKeyboardLayout() {
        return R.xml.phone;
    }

    public void DismissPopup() {
    }

    public void changeAlertAttribute(boolean aTouchable) {
    }
}
