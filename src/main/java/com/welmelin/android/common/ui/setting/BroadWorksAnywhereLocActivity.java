/*
 * Hosts an AlertLocFragment for editing one anywhere location. If the intent carries a non-blank
 * alertloc_tn extra, it is passed to the fragment as an argument under the same key. Otherwise the
 * fragment gets no arguments, which is what happens when the add button opens this screen. The
 * fragment is added only on first creation.
 */
package com.welmelin.android.common.ui.setting;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.belrito.android.common.activity.RequireSessionActivity;
import com.belrito.android.util.StringUtils;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class BroadWorksAnywhereLocActivity extends RequireSessionActivity
{
    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);

        ClientCommonApplication.prepareActivity(this);
        setContentView(R.layout.broadworksanywhereloc_activity_layout);

        AlertLocFragment alertLocFragment = new AlertLocFragment();
        Bundle args = new Bundle();
        Intent intent = getIntent();
        if (intent != null)
        {
            String tn = intent.getStringExtra("alertloc_tn");

            if (!StringUtils.isBlank(tn))
            {
                args.putString("alertloc_tn", tn);
                alertLocFragment.setArguments(args);
            }
        }
        // On recreation the fragment manager restores the existing fragment, so the new instance
        // built above is not used.
        if (state == null)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, alertLocFragment);
            ft.commit();
        }
    }
}
