package com.zenvetia.ime.freewriter.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.FreeWriterIme;
import com.zenvetia.ime.freewriter.Manager;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.preference.InputMethodSettingActivity;
import com.zenvetia.ime.freewriter.preference.NewInputMethodSettingActivity;
import com.zenvetia.ime.freewriter.preference.Settings;

/**
 * A keyboard of the input method. FreeWriterIme forwards its lifecycle to the current keyboard,
 * which builds its own input view and hands it to the service. The keyboard is also the key
 * listener of its ZenvetiaSkbView: the keys that every keyboard shares (switch, menu, symbol,
 * emoji, voice, delete, enter, space) are handled here, any other key types its character.
 *
 * A keyboard that names a layout in getKeyboardLayout() gets its view and keys built here.
 */
public abstract class BaseKeyboard implements KeyboardView.OnKeyboardActionListener {
    public static final int KEYCODE_SHIFT = Keyboard.KEYCODE_SHIFT;
    public static final int KEYCODE_SWITCH_KEYBOARD = -106;
    public static final int KEYCODE_SWITCH_MENU = -107;
    public static final int KEYCODE_SYMBOL = -108;
    public static final int KEYCODE_EMOJI = -109;
    public static final int KEYCODE_VOICE = -110;
    public static final int KEYCODE_BACK = -111;
    public static final int KEYCODE_DELETE = -599;
    public static final int KEYCODE_ENTER = 10;
    public static final int KEYCODE_SPACE = 32;

    protected FreeWriterIme mInputMethodService;
    /** True while the keys come from the on-screen keyboard, false after a hardware key. */
    protected boolean mKeyBoardSource = true;
    protected boolean mVoiceEnabled = false;

    /** The view and keys of a keyboard built from getKeyboardLayout(). */
    protected ZenvetiaSkbView mKeyboardView;
    protected ZenvetiaSkb mKeyboard;

    public void setInputMethodService(FreeWriterIme aService) {
        mInputMethodService = aService;
    }

    public FreeWriterIme getIME() {
        return mInputMethodService;
    }

    /** The res/xml layout of this keyboard's keys, or 0 when the keyboard builds its own view. */
    protected int getKeyboardLayout() {
        return 0;
    }

    /** The keyboardMode of the rows to take from the layout; 0 takes the rows that name no mode. */
    protected int getKeyboardMode() {
        return 0;
    }

    public View getInputView() {
        return mKeyboardView;
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public void onInitializeInterface() {
        if (getKeyboardLayout() != 0) {
            mKeyboardView = (ZenvetiaSkbView) mInputMethodService.getLayoutInflater()
                    .inflate(R.layout.chineseboardview, null);
            if (Settings.getUIStyle(mInputMethodService) == 0) {
                mKeyboardView.mBackground = mInputMethodService.getResources().getDrawable(R.color.black);
            }
            mKeyboardView.setOnKeyboardActionListener(this);
        }
    }

    public void onCreateInputView() {
    }

    public void onStartInput(EditorInfo aAttribute, boolean aRestarting) {
    }

    public void onStartInputView(EditorInfo aAttribute, boolean aRestarting) {
        if (mKeyboardView != null) {
            mKeyboard = new ZenvetiaSkb(mInputMethodService, getKeyboardLayout(), getKeyboardMode());
            enableVoice(mKeyboard, isVoiceSettingEnabled());
            mKeyboardView.setKeyboard(mKeyboard);
            mInputMethodService.setInputView(showInputView());
            mInputMethodService.setCandidatesViewShown(false);
        }
    }

    /** Puts the keyboard on screen and returns the input view to hand the service: the keys. */
    protected View showInputView() {
        return mKeyboardView;
    }

    public void onFinishInputView(boolean aFinishingInput) {
        if (mKeyboardView != null) {
            mKeyboardView.closing();
        }
    }

    public void onFinishInput() {
    }

    public void onConfigurationChanged(Configuration aNewConfig) {
    }

    public void onUpdateSelection(int aOldSelStart, int aOldSelEnd, int aNewSelStart, int aNewSelEnd,
                                  int aCandidatesStart, int aCandidatesEnd) {
    }

    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
        mKeyBoardSource = false;
        return false;
    }

    /** Drops the text being composed. */
    public void resetComposingText() {
        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        if (ic != null) {
            ic.finishComposingText();
        }
    }

    public void setKeyBoardSource(boolean aFromSoftKeyboard) {
        mKeyBoardSource = aFromSoftKeyboard;
    }

    /** Whether voice input is turned on in the input method settings of this edition. */
    protected boolean isVoiceSettingEnabled() {
        if (mInputMethodService.getPackageName().toLowerCase().contains(Const.FREEWRITER_WORLDPENSCAN_PACKAGE)) {
            return NewInputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
        }
        return InputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
    }

    /** Shows the keyboard's voice key, when it has one, only while voice input is enabled. */
    public void enableVoice(Keyboard aKeyboard, boolean aEnable) {
        mVoiceEnabled = aEnable && Manager.Settings_Voice_Enable;
        if (aKeyboard == null) {
            return;
        }
        for (Keyboard.Key key : aKeyboard.getKeys()) {
            if (key.codes[0] == KEYCODE_VOICE) {
                key.label = mVoiceEnabled ? mInputMethodService.getString(R.string.key_voice) : null;
            }
        }
    }

    /** A candidate or an associated word (aIsRelation) was picked on the candidate bar. */
    public void pickCandidate(CharSequence aText, boolean aIsRelation) {
        commitText(aText);
    }

    protected void commitText(CharSequence aText) {
        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        if (ic != null) {
            ic.commitText(aText, 1);
        }
    }

    /** Deletes the selection, or else the character before the cursor. */
    protected void deleteBack() {
        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        CharSequence selected = ic.getSelectedText(0);
        if (selected != null && selected.length() > 0) {
            ic.commitText("", 1);
        } else {
            ic.deleteSurroundingText(1, 0);
        }
    }

    /** Runs the field's editor action, or types a new line where the field has none. */
    protected void enter() {
        EditorInfo info = mInputMethodService.getCurrentInputEditorInfo();
        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        int action = info == null ? EditorInfo.IME_ACTION_NONE : info.imeOptions & EditorInfo.IME_MASK_ACTION;
        if (action > EditorInfo.IME_ACTION_NONE && (info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
            ic.performEditorAction(action);
        } else {
            ic.commitText("\n", 1);
        }
    }

    /** Handles the keys every keyboard shares; returns false for any other key. */
    protected boolean handleCommonKey(int aPrimaryCode) {
        switch (aPrimaryCode) {
            case KEYCODE_SWITCH_KEYBOARD:
                mInputMethodService.switchToNextKeyboard();
                return true;
            case KEYCODE_SWITCH_MENU:
                mInputMethodService.showSwitchKeyboardMenu();
                return true;
            case KEYCODE_SYMBOL:
                mInputMethodService.switchToSymbolKeyboard();
                return true;
            case KEYCODE_EMOJI:
                mInputMethodService.switchToEmojiKeyboard();
                return true;
            case KEYCODE_VOICE:
                if (mVoiceEnabled) {
                    mInputMethodService.startVoiceInput(this);
                }
                return true;
            case KEYCODE_DELETE:
                deleteBack();
                return true;
            case KEYCODE_ENTER:
                enter();
                return true;
            case KEYCODE_SPACE:
                commitText(" ");
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onKey(int aPrimaryCode, int[] aKeyCodes) {
        mKeyBoardSource = true;
        if (!handleCommonKey(aPrimaryCode) && aPrimaryCode > 0) {
            commitText(new String(Character.toChars(aPrimaryCode)));
        }
    }

    /** Key feedback: vibration for the length set in the settings, and the click sound when on. */
    @Override
    public void onPress(int aPrimaryCode) {
        int vibrateMs = Settings.getVibrate(mInputMethodService);
        if (vibrateMs > 0) {
            Vibrator vibrator = (Vibrator) mInputMethodService.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(vibrateMs);
            }
        }
        if (Settings.getKeySound(mInputMethodService)) {
            AudioManager audio = (AudioManager) mInputMethodService.getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                audio.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
            }
        }
    }

    @Override
    public void onRelease(int aPrimaryCode) {
    }

    @Override
    public void onText(CharSequence aText) {
        commitText(aText);
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
