package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Activity subclass that will make sure the user is logged in when the activity is created.
 * if not logged in, it will just finish the activity.
 *
 * Subactivities that subclass this class should not make any assumption about the user being signed in
 * on activity lifecycle callbacks because this can be called in the 'destroyed' state. This activity
 * class only validates the user is signed in upon the creation lifecycle event.
 */
public class RequireSessionActivity extends AppCompatActivity {
    /**
     * Upon creation, check if the user is logged in.
     *
     * @param savedInstanceState
     *      the current saved state of the application.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass call runs first even when the activity is about to finish, since onCreate
        // must call through.
        super.onCreate(savedInstanceState);

        // if we're not signed in, then finish this activity because we can't do anything.
        ClientCommonApplication application = ClientCommonApplication.getInstance();
        if (!application.isSessionActive()) {
            // finish() does not return early from the subclass's own onCreate. Code there that
            // needs a session should check isFinishing() after super.onCreate.
            finish();
        }
    }
}
