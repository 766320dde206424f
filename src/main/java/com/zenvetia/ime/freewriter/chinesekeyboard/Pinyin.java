/*
 * Pinyin plugs into the shared Chinese keyboard base: its core files are prepared at creation, the
 * "ppgbpy" engine is connected after the base interface set-up, and each input start loads the
 * pinyin layout.
 */
package com.zenvetia.ime.freewriter.chinesekeyboard;

import android.view.inputmethod.EditorInfo;

import com.zenvetia.ime.freewriter.Manager;
import com.zenvetia.ime.freewriter.R;

/** Pinyin: a spelling in letters gives its (simplified) characters. */
public class Pinyin extends ChineseBaseKeyBoard {

    @Override
    public void onCreate() {
        Manager.copyCoreFileForPinyin(mInputMethodService);
    }

    @Override
    public void onInitializeInterface() {
        super.onInitializeInterface();
        connectEngine("ppgbpy");
    }

    @Override
    public void onStartInputView(EditorInfo aAttribute, boolean aRestarting) {
        // The layout is set on every start, before the base class handles that start.
        setKeys(R.xml.pinyin);
        super.onStartInputView(aAttribute, aRestarting);
    }
}
