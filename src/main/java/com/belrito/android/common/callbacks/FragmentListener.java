package com.belrito.android.common.callbacks;

import android.support.v4.app.Fragment;

/**
 * Listener for context specific fragment interaction.
 */
public interface FragmentListener {

    /**
     * When the fragment index needs to be set (i.e. for a ViewPager).
     *
     * @param index index
     */
    void onFragmentIndex(int index);

    /**
     * Fires when a specific fragment has been added.
     *
     * @param fragment fragment
     */
    void onFragmentAdded(Fragment fragment);

    /**
     * Fires when a specific fragment has been removed.
     *
     * @param fragment fragment
     */
    void onFragmentRemoved(Fragment fragment);
}
