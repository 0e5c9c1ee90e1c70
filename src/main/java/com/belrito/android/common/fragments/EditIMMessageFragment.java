/*
 * Builds its view in code: an EditText filled from the arguments and an OK button under it, with
 * the host activity's title taken from the arguments. OK puts the current text into a result
 * intent, under the same key used for the argument, and finishes the activity. Leaving any other
 * way sets no result here.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Edits the own status message. OK returns the text to the caller as extra_im_status.
 */
public class EditIMMessageFragment extends Fragment {

    public static EditIMMessageFragment newInstance(String title, String message) {
        EditIMMessageFragment fragment = new EditIMMessageFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("extra_im_status", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is held in a final local so the click listener can use it. getArguments()
        // must be non-null, which newInstance ensures.
        final Activity activity = getActivity();
        activity.setTitle(getArguments().getString("title"));
        final EditText edit = new EditText(activity);
        edit.setText(getArguments().getString("extra_im_status"));
        Button ok = new Button(activity);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // The text is sent as typed, without trimming, and may be empty.
                result.putExtra("extra_im_status", edit.getText().toString());
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }
        });
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(edit);
        layout.addView(ok);
        return layout;
    }
}
