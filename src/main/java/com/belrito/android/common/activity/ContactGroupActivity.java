/*
 * Hosts the contact group fragment, built for an existing group when the intent names one, and
 * leaves at once with a toast when the application is not connected.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.belrito.android.common.fragments.ContactGroupFragment;
import com.smartucone.android.R;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class ContactGroupActivity extends BaseActivity {
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without a connection the activity backs out before any setup or fragment work.
        if (!ClientCommonApplication.getInstance().isConnected()) {
            Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            onBackPressed();
            
            return;
        }
        
        ClientCommonApplication.initActivity(this);
        
        final FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        
        Bundle extras = getIntent().getExtras();
        ContactGroupFragment groupFragment = null;
        if (extras != null) {
            // -101 marks a missing group id; any other value, even a negative one, builds the
            // fragment for that group with the given member ids, which may be null.
            int groupId = extras.getInt("GROUP_ID_EXTRA", -101);
            ArrayList<Integer> inGroupBuddies = extras.getIntegerArrayList("IN_GROUP_BUDDIES");
            
            if (groupId != -101) {
                groupFragment = new ContactGroupFragment(groupId, inGroupBuddies);
            } else {
                groupFragment = new ContactGroupFragment();
            }
        } else {
            groupFragment = new ContactGroupFragment();
        }
                
        // The fragment is built on every creation but only added on a fresh start; on recreation
        // the restored one stays.
        if (savedInstanceState == null) {
            fm.add(android.R.id.content, groupFragment);
            fm.commit();
        }
    }
}
