package com.zenvetia.ime.freewriter.chinesekeyboard;

import android.view.inputmethod.EditorInfo;

import com.zenvetia.ime.freewriter.Manager;
import com.zenvetia.ime.freewriter.R;

/**
 * Zhuyin (Bopomofo): the phonetic symbols and a tone mark give the characters of that sound. The
 * first tone has no mark, so until a mark is typed the space key reads as tone 1.
 */
public class Zhuyin extends ChineseBaseKeyBoard {
    private static final String TONE_MARKS = "ˊˇˋ˙";

    @Override
    public void onCreate() {
        Manager.copyCoreFileForZhuyin(mInputMethodService);
    }

    @Override
    public void onInitializeInterface() {
        super.onInitializeInterface();
        connectEngine("ppb5zy");
    }

    @Override
    public void onStartInputView(EditorInfo aAttribute, boolean aRestarting) {
        setKeys(R.xml.zhuyin);
        super.onStartInputView(aAttribute, aRestarting);
    }

    @Override
    protected int getComposingSpaceState() {
        char last = mPhoneticStr.charAt(mPhoneticStr.length() - 1);
        return TONE_MARKS.indexOf(last) >= 0 ? KEY_SPACE_STATE_COMPOSED : KEY_SPACE_STATE_TONE_1;
    }
}
