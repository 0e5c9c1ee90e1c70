/*
 * Prepares the activity through ClientCommonApplication, sets its layout and adds
 * BroadWorksAnywhereFragment to the content frame.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;

import com.belrito.android.common.activity.RequireSessionActivity;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Session-gated screen that hosts the anywhere locations fragment.
 */
public class BroadWorksAnywhereActivity extends RequireSessionActivity
{
    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);

        ClientCommonApplication.prepareActivity(this);
        setContentView(R.layout.broadworksanywhereloc_activity_layout);
        // Only on a fresh start: after recreation the fragment manager restores the fragment, and
        // adding it again would stack a second copy.
        if (state == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new BroadWorksAnywhereFragment()).commit();
        }
    }
}
