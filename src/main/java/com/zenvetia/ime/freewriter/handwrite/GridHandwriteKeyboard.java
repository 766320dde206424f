package com.zenvetia.ime.freewriter.handwrite;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.keyboard.BaseKeyboard;
import com.zenvetia.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.hwr.JNISDK_HWR;

/**
 * The handwriting keyboard: a writing pad above a row of keys. The ink goes to the recogniser
 * when writing pauses, its candidates fill the candidate bar, and a pick is committed.
 */
public class GridHandwriteKeyboard extends BaseKeyboard implements InkPad.Listener {
    /** The key that toggles between the grid and the full-screen pad. */
    public static final int KEYCODE_FULLSCREEN = -120;
    private static final int MAX_CANDIDATES = 10;
    private static final int PAD_HEIGHT_DP = 200;
    private static final int PAD_COLOR = 0xFFF2F2E6;

    protected InkPad mPad;
    private CandidateController mCandidates;

    @Override
    protected int getKeyboardLayout() {
        return R.xml.handwrite;
    }

    /** Loads the handwriting settings (pen, write delay, enabled keyboards) for the service. */
    @Override
    public void onCreate() {
        HWSettings.getInstance(mInputMethodService,
                (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE));
    }

    @Override
    public void onInitializeInterface() {
        super.onInitializeInterface();
        mCandidates = new CandidateController();
        mCandidates.setService(this);
        mPad = new InkPad(mInputMethodService, this);
    }

    /** Puts the pad on screen and returns the input view: here the pad above the keys. */
    @Override
    protected View showInputView() {
        LinearLayout root = new LinearLayout(mInputMethodService);
        root.setOrientation(LinearLayout.VERTICAL);
        mPad.setBackgroundColor(PAD_COLOR);
        root.addView(mPad, LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (PAD_HEIGHT_DP * mInputMethodService.getResources().getDisplayMetrics().density));
        root.addView(mKeyboardView);
        return root;
    }

    @Override
    public void onStartInputView(EditorInfo aAttribute, boolean aRestarting) {
        super.onStartInputView(aAttribute, aRestarting);
        mInputMethodService.setCandidatesView(mCandidates.getLayout());
        mInputMethodService.setCandidatesViewShown(false);
    }

    @Override
    public void onFinishInputView(boolean aFinishingInput) {
        DismissPopup();
        super.onFinishInputView(aFinishingInput);
    }

    /** Drops the ink being written, for example before voice input takes over. */
    public void DismissPopup() {
        if (mPad != null) {
            mPad.clear();
        }
    }

    @Override
    public void onInk(int[] aInk) {
        String[] candidates = JNISDK_HWR.HWRRecognize(aInk, MAX_CANDIDATES);
        mCandidates.setCandidateData(candidates);
        mInputMethodService.setCandidatesViewShown(candidates.length > 0);
    }

    @Override
    public void pickCandidate(CharSequence aText, boolean aIsRelation) {
        commitText(aText);
        mCandidates.setCandidateData(new String[0]);
        mInputMethodService.setCandidatesViewShown(false);
    }

    @Override
    public void onKey(int aPrimaryCode, int[] aKeyCodes) {
        if (aPrimaryCode == KEYCODE_FULLSCREEN) {
            mInputMethodService.switchHandwriteFullscreen();
        } else {
            super.onKey(aPrimaryCode, aKeyCodes);
        }
    }
}
