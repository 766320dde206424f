package com.zenvetia.ime.freewriter.chinesekeyboard;

import android.view.inputmethod.EditorInfo;

import com.zenvetia.ime.freewriter.Manager;
import com.zenvetia.ime.freewriter.R;

/** Cangjie: the radicals sit on the letter keys, and a code of letters gives its characters. */
public class Cangjie extends ChineseBaseKeyBoard {

    @Override
    public void onCreate() {
        Manager.copyCoreFileForCangjie(mInputMethodService);
    }

    @Override
    public void onInitializeInterface() {
        super.onInitializeInterface();
        connectEngine("pphkcj");
    }

    @Override
    public void onStartInputView(EditorInfo aAttribute, boolean aRestarting) {
        setKeys(R.xml.cangjie);
        super.onStartInputView(aAttribute, aRestarting);
    }

    /** Shows the keys unshifted: the radicals. */
    protected void setShift() {
        mInputView.setShifted(false);
    }

    /** Marks every key usable again and redraws them. */
    protected void enableAllKeys() {
        for (int i = 0; i < mKeyStatus.length; i++) {
            mKeyStatus[i] = 1;
        }
        mInputView.invalidateAllKeys();
    }
}
