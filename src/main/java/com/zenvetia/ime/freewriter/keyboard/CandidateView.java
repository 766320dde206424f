package com.zenvetia.ime.freewriter.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/** The scrolling strip of the candidate bar; its LinearLayout holds a Button per candidate. */
public class CandidateView extends HorizontalScrollView {
    public CandidateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
