package com.belrito.android.common.fragments;

import android.app.Activity;
import android.support.v4.app.ListFragment;

/**
 * Support list fragment that runs code on the UI thread while it is attached to an activity
 */
public abstract class UiThreadFragment extends ListFragment
{

    /**
     * Drops the runnable silently when no activity is attached or the fragment is detached.
     */
    public final void runOnUi(Runnable runnable)
    {
        final Activity activity = getActivity();

        if(activity == null || isDetached())
        {
            return;
        }

        activity.runOnUiThread(runnable);
    }
}
