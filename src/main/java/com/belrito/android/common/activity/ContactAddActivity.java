/*
 * Hosts the contact add fragment, handing it the launching intent's extras as its arguments.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.ContactAddFragment;

import org.belrito.common.application.ClientCommonApplication;

/**
 * This activity shows interface for user to add a new contact.
 */ 
public class ContactAddActivity extends BaseActivity {
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        // Application setup runs on every creation, including recreation, because it comes before
        // the early return.
        ClientCommonApplication.initActivity(this);

        // The fragment manager restores the existing fragment on recreation.
        if (savedInstanceState != null) {
            return;
        }

        // Extras may be null when the intent carries none, and the fragment then gets null
        // arguments.
        final Bundle extras = this.getIntent().getExtras();
        final ContactAddFragment contactAddFragment = new ContactAddFragment();
        final FragmentTransaction fm = getSupportFragmentManager().beginTransaction();

        contactAddFragment.setArguments(extras);               
        fm.add(android.R.id.content, contactAddFragment);        
        fm.commit();
    }    

}
