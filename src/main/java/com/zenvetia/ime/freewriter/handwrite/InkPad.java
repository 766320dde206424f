package com.zenvetia.ime.freewriter.handwrite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.zenvetia.ime.freewriter.preference.HWSettings;

import java.util.ArrayList;

/**
 * The writing surface of both handwriting pads: it draws the strokes as they are written and,
 * once writing pauses for the write delay, hands the ink to its listener and clears itself.
 * The ink is x, y pairs; (-1, 0) ends a stroke and (-1, -1) ends the ink.
 */
public class InkPad extends View {
    /** The write delay setting counts half seconds. */
    private static final int DELAY_STEP_MS = 500;

    public interface Listener {
        void onInk(int[] aInk);
    }

    private final Listener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final ArrayList<Integer> mInk = new ArrayList<Integer>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mSend = new Runnable() {
        @Override
        public void run() {
            add(-1, -1);
            int[] ink = new int[mInk.size()];
            for (int i = 0; i < ink.length; i++) {
                ink[i] = mInk.get(i);
            }
            clear();
            mListener.onInk(ink);
        }
    };

    public InkPad(Context aContext, Listener aListener) {
        super(aContext);
        mListener = aListener;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.BLUE);
        mPaint.setStrokeWidth((HWSettings.getPenWidth() + 1) * 3 * getResources().getDisplayMetrics().density);
    }

    /** Drops the ink written so far and any pending hand-over. */
    public void clear() {
        mHandler.removeCallbacks(mSend);
        mInk.clear();
        mPath.reset();
        invalidate();
    }

    private void add(int aX, int aY) {
        mInk.add(aX);
        mInk.add(aY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent aEvent) {
        // Clamped at 0: negative values mark the ends of strokes.
        int x = Math.max(0, (int) aEvent.getX()), y = Math.max(0, (int) aEvent.getY());
        switch (aEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mHandler.removeCallbacks(mSend);
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                break;
            default:
                return false;
        }
        add(x, y);
        if (aEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            add(-1, 0);
            mHandler.postDelayed(mSend, HWSettings.getWriteDelay() * DELAY_STEP_MS);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas aCanvas) {
        aCanvas.drawPath(mPath, mPaint);
    }
}
