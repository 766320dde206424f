/*
 * Base for the Chinese code-input keyboards, which turn typed code keys into candidate characters
 * through the native JNISDK_SKB engine. onInitializeInterface inflates the key view and two
 * CandidateControllers, one for candidates and one for associated words. setKeys and connectEngine
 * let subclasses choose the layout and the engine files. onKey builds the code in mPhoneticStr,
 * and searchCandidates fills mStringCandidates and the candidate bar. Space commits the first
 * candidate through pickCandidate, which then offers associated words from RelationModel. endCode
 * and reInit drop the code, and onFinishInput releases the view and disconnects the engines.
 */
package com.zenvetia.ime.freewriter.chinesekeyboard;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import com.zenvetia.ime.asw.JNISDK_ASW;
import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.FreeWriterIme;
import com.zenvetia.ime.freewriter.ImeShareProcess;
import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.ime.freewriter.keyboard.CandidateView;
import com.zenvetia.ime.freewriter.keyboard.RelationModel;
import com.zenvetia.ime.freewriter.preference.InputMethodSettingActivity;
import com.zenvetia.ime.freewriter.preference.NewInputMethodSettingActivity;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.skb.JNISDK_SKB;

import java.nio.charset.StandardCharsets;
import java.util.List;

public abstract class ChineseBaseKeyBoard extends BaseKeyboard {
    protected static final int DELETE = -599;
    protected static final int KEYCODE_ENTER = 10;
    protected static final int KEYCODE_SPACE = 32;
    /**
     * These punctuation code points lie above KEYCODE_SPACE, yet onKey passes them on instead of
     * adding them to the code.
     */
    protected static final int KEYCODE_COMMA = 65292;
    protected static final int KEYCODE_PERIOD = 12290;
    protected static final int KEYCODE_PAUSE = 12289;
    protected static final int KEY_SPACE_STATE_SPACE = 0;
    protected static final int KEY_SPACE_STATE_COMPOSED = 1;
    protected static final int KEY_SPACE_STATE_TONE_1 = 2;
    /**
     * Static, so the state last set by ChangeKeySpaceLabel is shared by every keyboard instance.
     */
    protected static int mKeySpaceState;
    private static final int MAX_KEY_NUM = 40;
    private static final short MAX_PHRASE = 1024;
    private static final String TAG = "ChineseBaseKeyBoard";
    /**
     * Static buffer shared by all instances, made with MAX_PHRASE chars on the first search. The
     * engine writes one candidate character per slot into it.
     */
    static char[] mPhrase;
    private EditorInfo mAttribute;
    public ZenvetiaSkb mCurrentKeyboard;

    /**
     * 主輸入window，作為內容輸入
     */
    protected ZenvetiaSkbView mInputView = null;
    protected CandidateController mCandidateView;
    protected CandidateController mRelationView;
    protected StringBuilder mStringCandidates = new StringBuilder();
    protected StringBuilder mPhoneticStr = new StringBuilder();
    protected int mInquiringKeyNum = 0;
    boolean mShowCandidate = false;
    /**
     * reInit sets every entry to 1.
     */
    char mKeyStatus[] = new char[47];
    /**
     * Sized by the length of the first array given to initKeyIndex and reused on later calls.
     */
    protected int[] keyIndex = null;
    /**
     * Indexed by key position in the current layout, not by the position of a character in the
     * initKeyIndex input.
     */
    protected CharSequence[] mLabel = new CharSequence[MAX_KEY_NUM];

    /**
     * 用於強制重置此鍵盤上所有的輸入內容及狀態（尚未寫入至輸入行部分）
     */
    public void reInit() {
        // Clears the code and candidates and hides the bar before making sure a view exists. The
        // view is inflated here only after onFinishInput has set it to null.
        setStringLengthIsZero(mPhoneticStr);
        setStringLengthIsZero(mStringCandidates);
        mInputMethodService.setCandidatesViewShown(false);

        if (mInputView == null) {
            mInputView = (ZenvetiaSkbView) mInputMethodService
                    .getLayoutInflater()
                    .inflate(R.layout.chineseboardview, null);

            if (Settings.getUIStyle(mInputMethodService) == 0)
                mInputView.mBackground = (mInputMethodService
                        .getResources().getDrawable(R.color.black));
            mInputView.setOnKeyboardActionListener(this);
        }
        mInputView.invalidateAllKeys();

        for (int i = 0; i < mKeyStatus.length; i++) {
            mKeyStatus[i] = 1;
        }

        // Puts the candidate layout back, because setRelationOnCandidates may have swapped in the
        // relation layout.
        if (mCandidateView != null) {
            PPLog.debugLog(TAG, "mCandidateView = " + mCandidateView + " real view = "
                    + mCandidateView.getLayout());
            mInputMethodService.setCandidatesView(mCandidateView.getLayout());
        }
    }

    public void setStringLengthIsZero(StringBuilder mStringSB) {
        try {

            // Does nothing for a null or already empty builder.
            if (mStringSB != null && mStringSB.length() != 0) {
                mStringSB.setLength(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the key view and both controllers each time the interface is set up. super runs
     * last, after mInputView exists.
     */
    public void onInitializeInterface() {
        PPLog.debugLog(TAG, "onInitializeInterface");
        mInputView = (ZenvetiaSkbView) mInputMethodService
                .getLayoutInflater().inflate(R.layout.chineseboardview, null);

        if (Settings.getUIStyle(mInputMethodService) == 0)
            mInputView.mBackground = (mInputMethodService
                    .getResources().getDrawable(R.color.black));
        mInputView.setOnKeyboardActionListener(this);

        mCandidateView = new CandidateController();
        mRelationView = new CandidateController();
        PPLog.debugLog("DebugTag 測試", "ChineseBaseKeyBoard.onInitializeInterface, mRelationView 已經配置.");
        mCandidateView.setService(this);
        mRelationView.setService(this);

        WindowManager wm = (WindowManager) mInputMethodService
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // Empties the candidate row of each new controller's layout, clearing drawable callbacks
        // first, so no old candidate buttons remain.
        if (mCandidateView.getLayout() != null) {
            LinearLayout ll = (LinearLayout) mCandidateView.getLayout()
                    .findViewById(R.id.ChineseCandidateScrollView)
                    .findViewById(R.id.linearLayout1);

            for (int i = 0; i < ll.getChildCount(); i++)
                unbindDrawables(ll.getChildAt(i));
            ll.removeAllViews();
        }
        if (mRelationView.getLayout() != null) {
            LinearLayout ll = (LinearLayout) mRelationView.getLayout()
                    .findViewById(R.id.ChineseCandidateScrollView)
                    .findViewById(R.id.linearLayout1);

            for (int i = 0; i < ll.getChildCount(); i++)
                unbindDrawables(ll.getChildAt(i));
            ll.removeAllViews();
        }
        super.onInitializeInterface();
    }

    /**
     * 建立字元對應到鍵盤按鍵索引的表，並記錄按鍵標籤
     */
    protected void initKeyIndex(char[] str) {
        // For each character, finds the first key whose primary code equals it. Example: str =
        // {'a','b'} with the 'b' key at position 5 gives keyIndex[1] = 5 and mLabel[5] = that
        // key's label. A character with no key leaves its entry unchanged, which is 0 after the
        // first allocation.
        if (keyIndex == null) {
            keyIndex = new int[str.length];
        }

        List<PenKeyboard.Key> keys = mCurrentKeyboard.getKeys();
        PenKeyboard.Key key;
        for (int i = 0; i < str.length; i++) {
            for (int j = 0; j < keys.size(); j++) {
                key = keys.get(j);
                if (str[i] == (char) key.codes[0]) {
                    keyIndex[i] = j;
                    mLabel[j] = key.label;

                    // Setting j to the list size ends the inner loop, so the first matching key
                    // wins.
                    j = keys.size();// exit
                }
            }
        }
    }

    /**
     * 取得關連詞彙的候選詞
     */
    public boolean setRelationOnCandidates(CharSequence str) {

        // Only the first character of str is looked up, so str must be non-empty. The relation
        // layout is attached even when nothing is found, and the false return lets the caller hide
        // the bar.
        PPLog.debugLog(TAG, "setRelationOnCandidates");

        mInputMethodService.setCandidatesView(mRelationView.getLayout());
        String[] candidateChars = null;
        candidateChars = RelationModel.getInstance(mInputMethodService)
                .getAssociate(String.valueOf(str.charAt(0)));
        if (candidateChars != null) {
            PPLog.debugLog(TAG, "relations result set");
            mRelationView.setRelationData(candidateChars);
            return true;
        }
        return false;
    }

    @Override
    public FreeWriterIme getIME() {

        return this.mInputMethodService;
    }

    public void onStartInputView(EditorInfo attribute, boolean restarting) {

        setKeyBoardSource(true);

        boolean booleanSettingVoiceEnable;
        // The package name decides which settings screen's voice preference applies.
        if (mInputMethodService.getPackageName().toLowerCase().contains(Const.FREEWRITER_WORLDPENSCAN_PACKAGE)) {
            booleanSettingVoiceEnable = NewInputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
        } else {
            booleanSettingVoiceEnable = InputMethodSettingActivity.getSettingVoiceEnable(mInputMethodService);
        }
        enableVoice(mCurrentKeyboard, booleanSettingVoiceEnable);

        mAttribute = attribute;

        super.onStartInputView(attribute, restarting);

        // Closes any open key popups before the views are attached and the code buffers are
        // cleared.
        mInputView.closing();
        mInputMethodService.setCandidatesView(mCandidateView.getLayout());
        mInputMethodService.setInputView(mInputView);

        mInputMethodService.setCandidatesViewShown(false);

        setStringLengthIsZero(mPhoneticStr);
        setStringLengthIsZero(mStringCandidates);

        ImeShareProcess.mIsFirstCheck = true;
    }

    public void onFinishInputView(boolean restarting) {

        // Afterwards both controllers are null until onInitializeInterface creates them again.
        // onStartInputView, searchCandidates and setRelationOnCandidates all use them.
        PPLog.debugLog(TAG, "onFinishInputView");
        if (mCandidateView != null) {
            CandidateView horizontalScrollView = (CandidateView) mCandidateView.getLayout()
                    .findViewById(R.id.ChineseCandidateScrollView);
            PPLog.debugLog(TAG,
                    "******** mCandidateView.getLayout() = " + mCandidateView.getLayout()
                            + " horizontalScrollView = " + horizontalScrollView);

            LinearLayout ll = (LinearLayout) horizontalScrollView.findViewById(R.id.linearLayout1);
            PPLog.debugLog(TAG, "******** ll = " + ll);

            for (int i = 0; i < ll.getChildCount(); i++) {
                unbindDrawables(ll.getChildAt(i));
            }

            ll.removeAllViews();
        }
        mCandidateView = null;

        PPLog.debugLog("DebugTag 測試", "onFinishInputView, 正在釋放 mRelationView 的資源");
        if (mRelationView != null) {
            LinearLayout ll = (LinearLayout) mRelationView.getLayout()
                    .findViewById(R.id.ChineseCandidateScrollView)
                    .findViewById(R.id.linearLayout1);

            for (int i = 0; i < ll.getChildCount(); i++)
                unbindDrawables(ll.getChildAt(i));
            ll.removeAllViews();
        }
        mRelationView = null;
        PPLog.debugLog("DebugTag 測試", "ChineseBaseKeyBoard.onFinishInputView, 已經將 mRelationView 設置為 null.");
    }

    /**
     * 释放view的所有的background，以避免内存泄漏。
     *
     * @param view
     */
    private void unbindDrawables(View view) {
        // Works depth first and clears each background's callback so the drawable no longer refers
        // to the view. A ViewGroup's children are removed only after each of them has been
        // handled.
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onFinishInput() {

        // Already null when a new input start finishes this keyboard again (switchToKeyboard).
        if (mInputView != null)
            mInputView.closing();
        // With the view and keyboard null, the next reInit inflates a fresh view and setKeys must
        // supply new keys. Both native engines are disconnected, so the phonetic engine must be
        // connected again before the next search.
        mInputView = null;
        mCurrentKeyboard = null;

        JNISDK_SKB.SkbDisconnect();
        JNISDK_ASW.PhraseDisconnect();
    }

    @Override
    public void onDestroy() {
        // Only the phonetic engine is disconnected here; the phrase engine is disconnected in
        // onFinishInput.
        JNISDK_SKB.SkbDisconnect();
        super.onDestroy();
    }

    /**
     * @param keySpaceState : current space key state
     */
    protected void ChangeKeySpaceLabel(int keySpaceState) {

        // Leaves both the label and mKeySpaceState unchanged when there is no keyboard or no space
        // key. An unknown state falls to the default and shows the plain space label. The new
        // label appears only after the keys are redrawn.
        if (mCurrentKeyboard == null) {
            return;
        }

        final PenKeyboard.Key keySpace = mCurrentKeyboard.searchKey(' ');
        if (keySpace == null) {
            return;
        }
        
        mKeySpaceState = keySpaceState;
        switch (keySpaceState) {
            case KEY_SPACE_STATE_SPACE:
            default:
                keySpace.label = mInputMethodService.getString(R.string.key_space);
                break;
            case KEY_SPACE_STATE_COMPOSED:
                keySpace.label = mInputMethodService.getString(R.string.key_composed);
                break;
            case KEY_SPACE_STATE_TONE_1:
                keySpace.label = mInputMethodService.getString(R.string.key_tone_1);
                break;
        }
    }

    @Override
    public void resetComposingText() {
        PPLog.releaseLog(TAG, "resetComposingText");
        reInit();
    }

    /* Shared by Zhuyin, Pinyin and Cangjie: the code typed, its candidates and the picks. */

    @Override
    public View getInputView() {
        return mInputView;
    }

    /** Connects the phonetic engine to the data file aName.bin and its AI library aName_ai.bin. */
    protected void connectEngine(String aName) {
        // Both files are looked up in the app's data directory, and the paths are encoded with the
        // platform's default charset.
        String path = mInputMethodService.getApplicationInfo().dataDir + "/" + aName;
        JNISDK_SKB.SkbConnect((path + ".bin").getBytes(), (path + "_ai.bin").getBytes());
    }

    /** Puts the keys of the res/xml layout aLayout on mInputView; called before onStartInputView. */
    protected void setKeys(int aLayout) {
        // A new ZenvetiaSkb is built on each call, so mInputView must already exist, from
        // onInitializeInterface or reInit.
        mCurrentKeyboard = new ZenvetiaSkb(mInputMethodService, aLayout);
        mInputView.setKeyboard(mCurrentKeyboard);
    }

    /** The space key's state while a code is typed. */
    protected int getComposingSpaceState() {
        // Subclasses can return another state, such as KEY_SPACE_STATE_TONE_1, to change the space
        // label while a code is typed.
        return KEY_SPACE_STATE_COMPOSED;
    }

    @Override
    public void onKey(int aPrimaryCode, int[] aKeyCodes) {
        // Trace: typing 'a' (97) with an empty code appends it and searches. DELETE then drops the
        // last char, and the emptied code ends through searchCandidates. DELETE with no code,
        // Enter (10) or punctuation falls to the last branch, which ends any code and lets the
        // parent handle the key. Space with a code but no candidates is swallowed.
        mKeyBoardSource = true;
        boolean composing = mPhoneticStr.length() > 0;
        // Any code point above space except the three punctuation marks counts as a code key.
        // DELETE and other negative codes fall below KEYCODE_SPACE.
        if (aPrimaryCode > KEYCODE_SPACE && aPrimaryCode != KEYCODE_PERIOD
                && aPrimaryCode != KEYCODE_COMMA && aPrimaryCode != KEYCODE_PAUSE) {
            mPhoneticStr.appendCodePoint(aPrimaryCode);
            searchCandidates();
        } else if (aPrimaryCode == DELETE && composing) {
            mPhoneticStr.setLength(mPhoneticStr.length() - 1);
            searchCandidates();
        } else if (aPrimaryCode == KEYCODE_SPACE && composing) {
            // Composes: the first candidate, when the code has one.
            if (mStringCandidates.length() > 0) {
                // Each candidate is one char, so the first char of mStringCandidates is the first
                // candidate.
                pickCandidate(mStringCandidates.substring(0, 1), false);
            }
        } else {
            endCode();
            super.onKey(aPrimaryCode, aKeyCodes);
        }
    }

    /** Commits a candidate or an associated word, then offers the words associated with it. */
    @Override
    public void pickCandidate(CharSequence aText, boolean aIsRelation) {
        // endCode clears the code and the candidate layout first. setRelationOnCandidates then
        // attaches the relation layout, and the bar is shown only when associated words were
        // found.
        commitText(aText);
        endCode();
        mInputMethodService.setCandidatesViewShown(setRelationOnCandidates(aText));
    }

    /** Looks the code up in the phonetic engine and shows its candidates: none for no match. */
    private void searchCandidates() {
        // An empty code, as left by deleting its last char, ends composing instead of searching.
        if (mPhoneticStr.length() == 0) {
            endCode();
            return;
        }
        if (mPhrase == null) {
            mPhrase = new char[MAX_PHRASE];
        }
        // The engine fills mPhrase and returns the number of candidates. Example: a code with 3
        // matches gives count 3, so mStringCandidates holds 3 chars and the bar shows three
        // one-char entries. Count 0 hides the bar but keeps the code and the composed space label.
        int count = JNISDK_SKB.SkbSearch(mPhoneticStr.toString().getBytes(StandardCharsets.UTF_8), mPhrase);
        setStringLengthIsZero(mStringCandidates);
        mStringCandidates.append(mPhrase, 0, count);
        String[] candidates = new String[count];
        for (int i = 0; i < count; i++) {
            candidates[i] = String.valueOf(mPhrase[i]);
        }
        // Reattaches the candidate layout in case the relation layout was showing.
        mInputMethodService.setCandidatesView(mCandidateView.getLayout());
        mCandidateView.setCandidateData(candidates);
        mInputMethodService.setCandidatesViewShown(count > 0);
        ChangeKeySpaceLabel(getComposingSpaceState());
        mInputView.invalidateAllKeys();
    }

    /** Drops the code and its candidates; the space key types a space again. */
    private void endCode() {
        // The label is reset before reInit clears the buffers and hides the bar.
        ChangeKeySpaceLabel(KEY_SPACE_STATE_SPACE);
        reInit();
    }
}
