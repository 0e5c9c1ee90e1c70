package com.welmelin.android.common.ui.setting;

import android.os.Bundle;

import com.belrito.android.common.activity.RequireSessionActivity;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Session-gated screen whose content is defined entirely by the mobility settings layout.
 */
public class MobilitySettingsActivity extends RequireSessionActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ClientCommonApplication.prepareActivity(this);
        setContentView(R.layout.mobility_settings_layout);
    }
}
