/*
 * Session-gated activity that only prepares itself through the application and sets the call
 * settings layout, which supplies all of its content.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;

import com.belrito.android.common.activity.RequireSessionActivity;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class CallSettingsActivity extends RequireSessionActivity
{
    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);

        ClientCommonApplication.prepareActivity(this);
        setContentView(R.layout.callsettings_activity_layout);
    }
}
