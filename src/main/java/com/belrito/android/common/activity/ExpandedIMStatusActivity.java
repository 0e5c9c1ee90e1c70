/*
 * Hosts a fragment built from a contact name and status taken from the intent extras, but only
 * while IM is enabled.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.ExpandedIMStatusFragment;

import org.belrito.common.application.ClientCommonApplication;

public class ExpandedIMStatusActivity extends BaseActivity {
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        // IM being off or the extras being absent closes the activity before any setup.
        if (!ClientCommonApplication.getInstance().isImEnabled() || extras == null) {
            finish();
        } else {
            ClientCommonApplication.initActivity(this);
            // The fragment manager restores the existing fragment on recreation.
            if (savedInstanceState != null) {
                return;
            }

            // Either extra may be null if its key is missing; the bundle itself is known to be
            // non-null here.
            ExpandedIMStatusFragment extendedIMStatus = ExpandedIMStatusFragment.newInstance(extras.getString("extra_contact_name"),
            		extras.getString("extra_contact_status"));
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.add(android.R.id.content, extendedIMStatus);
            fm.commit();
        }
    }
}
