package com.zenvetia.ime.freewriter.keyboard;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvetia.ime.freewriter.R;

/**
 * The candidate bar that the Chinese and handwriting keyboards share: a Button per candidate, and
 * a press hands the candidate back to the keyboard through BaseKeyboard.pickCandidate.
 */
public class CandidateController {
    private BaseKeyboard mService;
    private View mLayout;

    /** Binds the bar to its keyboard and builds the bar's views. */
    public void setService(BaseKeyboard aService) {
        mService = aService;
        mLayout = aService.getIME().getLayoutInflater().inflate(R.layout.candidate_bar, null);
    }

    public View getLayout() {
        return mLayout;
    }

    /** Shows the candidates of the typed code or ink. */
    public void setCandidateData(String[] aCandidates) {
        fill(aCandidates, false);
    }

    /** Shows the words associated with the character just committed. */
    public void setRelationData(String[] aWords) {
        fill(aWords, true);
    }

    private void fill(String[] aItems, final boolean aIsRelation) {
        LinearLayout ll = (LinearLayout) mLayout.findViewById(R.id.ChineseCandidateScrollView)
                .findViewById(R.id.linearLayout1);
        ll.removeAllViews();
        for (final String item : aItems) {
            Button button = new Button(mLayout.getContext());
            button.setText(item);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mService.pickCandidate(item, aIsRelation);
                }
            });
            ll.addView(button);
        }
    }
}
