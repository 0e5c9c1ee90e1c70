package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smartucone.android.R;

/**
 * Conversation page of a chat that has a call: the messages under an "ongoing call" line.
 */
public final class CallFragment extends ChatFragment {

    private TextView callView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        callView = new TextView(getActivity());
        callView.setText(R.string.ongoing_call);
        layout.addView(callView);
        layout.addView(super.onCreateView(inflater, layout, savedInstanceState),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    /**
     * The call is over: its line goes away, the messages stay.
     */
    public void endCallView() {
        if (callView != null) {
            callView.setVisibility(View.GONE);
        }
    }
}
