package com.zenvetia.ime.freewriter.handwrite;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

/**
 * The grid pad's writing spread over the whole screen: the pad lies in a transparent overlay
 * window (the service only picks this keyboard with the overlay permission), while the
 * candidate bar and the keys stay in the input view, above the overlay.
 */
public class FullscreenHandwriteKeyboard extends GridHandwriteKeyboard {
    /** The overlay's attributes; null while it is not shown. */
    private WindowManager.LayoutParams mOverlay;

    /** The handwriting settings are loaded once, by the grid pad. */
    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        DismissPopup();
    }

    /** A new configuration (a rotation) builds a new pad: the one on screen goes first. */
    @Override
    public void onInitializeInterface() {
        DismissPopup();
        super.onInitializeInterface();
    }

    private WindowManager windowManager() {
        return (WindowManager) mInputMethodService.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    protected View showInputView() {
        mOverlay = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        windowManager().addView(mPad, mOverlay);
        return mKeyboardView;
    }

    /** False lets touches pass through the overlay (while a dialog shows), true takes them again. */
    public void changeAlertAttribute(boolean aTouchable) {
        if (mOverlay == null) {
            return;
        }
        if (aTouchable) {
            mOverlay.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            mOverlay.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        windowManager().updateViewLayout(mPad, mOverlay);
    }

    /** Drops the ink and takes the overlay off the screen. */
    @Override
    public void DismissPopup() {
        super.DismissPopup();
        if (mOverlay != null) {
            windowManager().removeView(mPad);
            mOverlay = null;
        }
    }
}
