/*
 * Builds a scrolling, selectable TextView from the name and status passed to newInstance, and sets
 * the name as the activity title.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the whole status message of a contact, with the contact name as title.
 */
public class ExpandedIMStatusFragment extends Fragment {

    public static ExpandedIMStatusFragment newInstance(String name, String status) {
        ExpandedIMStatusFragment fragment = new ExpandedIMStatusFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("status", status);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getArguments().getString("name"));
        TextView status = new TextView(getActivity());
        // Converts 16 dp to pixels; for example, density 2.0 gives 32 px on each side, and the int
        // cast drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        status.setPadding(padding, padding, padding, padding);
        status.setTextIsSelectable(true);
        status.setText(getArguments().getString("status"));
        // The ScrollView lets a status longer than the screen be scrolled.
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(status);
        return scroll;
    }
}
