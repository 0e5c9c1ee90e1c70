/*
 * Hosts the fragment for editing the personal IM message, starting from the current status text
 * passed in the intent.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.EditIMMessageFragment;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class EditIMMessageActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        // Leaves at once when IM is disabled or the intent has no extras, since the fragment needs
        // the status extra.
        if (!ClientCommonApplication.getInstance().isImEnabled() || extras == null) {
            finish();
        } else {
            ClientCommonApplication.initActivity(this);
            // The fragment manager restores the existing fragment on recreation.
            if (savedInstanceState != null) {
                return;
            }

        	// The first argument is the personal message string resource and the second is the
        	// status extra, which may be null if that key is absent.
        	EditIMMessageFragment frag = EditIMMessageFragment.newInstance(getString(R.string.personal_message), extras.getString("extra_im_status"));
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.add(android.R.id.content, frag);
            fm.commit();
        }
    }
}
