package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.EditIMMessageFragment;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Edits the user's own status message, starting from the one in force.
 */
public class PresenceEditActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes without a screen when IM is disabled, as EditIMMessageActivity does.
        if (!ClientCommonApplication.getInstance().isImEnabled()) {
            finish();
        } else {
            ClientCommonApplication.initActivity(this);
        }
        if (!isFinishing() && savedInstanceState == null) {
            EditIMMessageFragment frag = EditIMMessageFragment.newInstance(getString(R.string.personal_message),
                    ClientCommonApplication.getInstance().getPresenceManager().getStatusMessage());
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.add(android.R.id.content, frag);
            fm.commit();
        }
    }
}
