package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.o;

import com.belrito.android.common.fragments.CallCenterFragment;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Hosts a CallCenterFragment. No intent extras are passed to it.
 */
public class CallCenterActivity extends BaseActivity {
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ClientCommonApplication.initActivity(this);

        final o fm = b_().a();
        final CallCenterFragment callCenterFragment = new CallCenterFragment();
        fm.a(callCenterFragment);
        fm.b();
    }
}
