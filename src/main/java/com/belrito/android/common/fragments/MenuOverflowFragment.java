package com.belrito.android.common.fragments;

import android.support.v4.app.Fragment;

/**
 * Overflow menu panel of the dial pad (DialerFragment shows and hides it). It has no entries yet.
 */
public class MenuOverflowFragment extends Fragment {
}
