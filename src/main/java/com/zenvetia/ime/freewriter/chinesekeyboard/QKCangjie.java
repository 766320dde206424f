/*
 * Cangjie subclass that sets up its own engine files and switch-key look. onCreate installs a
 * crash handler and copies the core files. onInitializeInterface, after the parent's setup,
 * reconnects the phonetic engine to pphkqk.bin and pphkqk_ai.bin in the data directory.
 * onStartInputView then gives the keyboard-switch key its own icon and preview.
 */
package com.zenvetia.ime.freewriter.chinesekeyboard;

import android.view.inputmethod.EditorInfo;

import com.zenvetia.ime.freewriter.Manager;
import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ppbasicsupport.MyExceptionHandler;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.skb.JNISDK_SKB;

public class QKCangjie extends Cangjie
{

    private static final String TAG = "QKCangjie";

    @Override
    public void onCreate()
    {
        PPLog.releaseLog(TAG, "Cangjie onCreate");
        // The default handler applies to every thread in the process, not only this keyboard's.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(mInputMethodService));
        Manager.copyCoreFileForQKCangjie(mInputMethodService);

        if (mInputMethodService == null)
        {
            PPLog.debugLog(TAG, "mInputMethodService==null");
        }

    }

    @Override
    public void onInitializeInterface()
    {
        super.onInitializeInterface();

        // Disconnecting first replaces whatever engine data was connected before.
        JNISDK_SKB.SkbDisconnect();
        String strLibraryPath = mInputMethodService.getApplicationInfo().dataDir + "/pphkqk.bin";
        String strAILibraryPath = mInputMethodService.getApplicationInfo().dataDir + "/pphkqk_ai.bin";

        JNISDK_SKB.SkbConnect(strLibraryPath.getBytes(), strAILibraryPath.getBytes());
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting)
    {

        PPLog.debugLog(TAG, "QKCangjie: onStartInputView");

        // Runs after the parent has attached the views, so mCurrentKeyboard's keys can be changed
        // here.
        super.onStartInputView(attribute, restarting);

        setShift();
        enableAllKeys();
        // 英文切換鍵
        PenKeyboard.Key keyEnglishSwitch = mCurrentKeyboard.searchKey(KEYCODE_SWITCH_KEYBOARD);
        keyEnglishSwitch.icon = mInputMethodService.getResources().getDrawable(R.drawable.hw_setting_eng_qk);
        keyEnglishSwitch.iconPreview = mInputMethodService.getResources().getDrawable(
                R.drawable.chinese_quick_cangjie_popup);
        // Bounds are set from the drawable's own size, because a drawable without bounds draws
        // nothing.
        if (keyEnglishSwitch.iconPreview != null)
            keyEnglishSwitch.iconPreview.setBounds(0, 0,
                    keyEnglishSwitch.iconPreview.getIntrinsicWidth(),
                    keyEnglishSwitch.iconPreview.getIntrinsicHeight());
    }

}
