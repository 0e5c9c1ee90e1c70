/*
 * Hosts the call center fragment as the whole content of a base activity after the shared
 * application setup.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.CallCenterFragment;

import org.belrito.common.application.ClientCommonApplication;

public class CallCenterActivity extends BaseActivity {
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ClientCommonApplication.initActivity(this);

        // A fresh start adds the fragment; on recreation the fragment manager brings back the one
        // already added, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            final FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            final CallCenterFragment callCenterFragment = new CallCenterFragment();
            fm.add(android.R.id.content, callCenterFragment);
            fm.commit();
        }
    }
}
