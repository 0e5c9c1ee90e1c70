/*
 * Hosts a CredentialsFragment in the content frame under an optional toolbar, and tells the
 * fragment about each back press. The fragment is looked up first, so a restored instance is
 * reused instead of a second one being added.
 */
package com.welmelin.android.common.ui.setting;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;

import com.belrito.android.common.activity.RequireSessionActivity;
import com.belrito.android.log.AccessibilityHelper;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class MyRoomCallBridgeCredentialsActivity
        extends RequireSessionActivity
{
    private Toolbar toolbar;
    public CredentialsFragment credentialsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ClientCommonApplication.prepareActivity(this);
        setContentView(R.layout.my_room_callbridge_credentials);

        toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        // When the layout has no toolbar, the title, the action bar and the navigation click
        // handling are all skipped.
        if (toolbar != null)
        {
            toolbar.setTitle(R.string.my_room);
            toolbar.collapseActionView();
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new OnClickListener()
            {

                @Override
                public final void onClick(View v)
                {
                    onBackPressed();

                }
            });
        }
        // Kept in a field so onBackPressed can notify this fragment.
        // The fragment manager restores the existing fragment on recreation.
        credentialsFragment = (CredentialsFragment) getFragmentManager().findFragmentById(R.id.content_frame);
        if (credentialsFragment == null)
        {
            credentialsFragment = new CredentialsFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, credentialsFragment);
            ft.commit();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (toolbar != null)
        {
            AccessibilityHelper.announceTitle(this,
                    findViewById(android.R.id.content),
                    toolbar.getTitle());
        }
    }

    @Override
    public void onBackPressed()
    {
        // The default back handling runs first, and the fragment is told afterwards.
        super.onBackPressed();
        if (credentialsFragment != null)
        {
            credentialsFragment.onActivityBackPressed();
        }
    }
}
