/*
 * Lets the user change login details. It shows either a server and number form or a loading panel
 * that downloads the single sign-on identity provider list and then restarts LoginActivity with
 * that list. updateVisibility chooses the form unless the login menu has a single entry and
 * neither a phone number nor an email is stored; in that case loading starts at once. A server
 * change reported by the form also starts loading. Each loading attempt has its own cancel flag,
 * which the download thread checks before it hands off to the login screen.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrito.android.common.fragments.LoginServerNumberFragment;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.util.LoginMenu;
import com.belrito.android.log.AccessibilityHelper;
import com.belrito.android.util.IntentFactory;
import com.belrito.android.xsilibrary.model.NamedUrl;
import com.welmelin.android.common.util.LoginSetupChecks;
import com.smartucone.android.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.belrito.common.application.ClientCommonApplication;

public class EditLoginInfoActivity extends android.support.v7.app.AppCompatActivity
        implements LoginServerNumberFragment.OnServerChangedListener
{
    private View serverNumberView;
    private View loadingView;
    // If we have a pending thread that will download the single sign on list,
    // set this to true
    private boolean cancelled;
    private ArrayList<NamedUrl> ssoList;
    private Toolbar toolbar;

    public EditLoginInfoActivity()
    {
        ssoList = new ArrayList<NamedUrl>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ClientCommonApplication.prepareActivity(this);
        setContentView(R.layout.login_edit_info_layout);

        LinearLayout.LayoutParams layoutParams;
        // Tablets are locked to landscape with the content width capped at a dimension; phones are
        // locked to portrait and use the full width.
        if (ClientCommonApplication.getInstance().isTablet())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width),
                    LayoutParams.WRAP_CONTENT);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }

        // The same parameters go to both inner layouts, so the form and the loading panel share
        // their width and horizontal centring.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        findViewById(R.id.login_server_number_inner_layout).setLayoutParams(layoutParams);
        findViewById(R.id.login_loading_inner_layout).setLayoutParams(layoutParams);

        serverNumberView = findViewById(R.id.login_server_number_fragment);
        loadingView = findViewById(R.id.login_loading_layout);

        toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        if (toolbar != null)
        {
            toolbar.setTitle(R.string.edit_login_info);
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

        updateVisibility();
    }

    @Override
    public void onBackPressed()
    {
        // Gives LoginSetupChecks its turn before the default back handling runs.
        LoginSetupChecks.handleBackPressed(this, toolbar);
        super.onBackPressed();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (toolbar != null)
        {
            AccessibilityHelper.announceTitle(this,
                    findViewById(android.R.id.content),
                    toolbar.getTitle());
        }
    }

    /**
     * Callback from the server and number fragment; the flag reaches LoginActivity as the
     * server-change extra.
     */
    @Override
    public final void onServerChanged(boolean hasServerChanged)
    {
        showLoading(hasServerChanged);
    }

    private void updateVisibility()
    {
        // The names are inverted: each flag is true when that detail is missing, so both are true
        // only when neither a phone number nor an email is stored.
        boolean showPhoneNumber = !LoginSetupChecks.hasPhoneNumber(this);
        boolean showEmail = !LoginSetupChecks.hasEmail(this);

        // With a single menu entry and nothing stored, the form is skipped and loading starts
        // straight away.
        if (LoginMenu.isSingleMenuEntry() && showPhoneNumber && showEmail)
        {
            showLoading(false);
        }
        else
        {
            serverNumberView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    private void showLoading(final boolean hasServerChange)
    {
        serverNumberView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        cancelled = false;
        // Created fresh for each attempt, so a cancel click stops only the thread it was set up
        // with, and a later showLoading cannot reset an earlier thread's flag.
        final AtomicBoolean attemptCancelled = new AtomicBoolean(false);
        ((Button) loadingView.findViewById(R.id.login_cancel)).setOnClickListener(new OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                cancelled = true;
                attemptCancelled.set(true);
                boolean showPhoneNumber = !LoginSetupChecks.hasPhoneNumber(EditLoginInfoActivity.this);
                boolean showEmail = !LoginSetupChecks.hasEmail(EditLoginInfoActivity.this);

                // After a cancel, the same condition as updateVisibility decides the next step:
                // leave the screen when the form would be skipped, or return to the form
                // otherwise.
                if (LoginMenu.isSingleMenuEntry() && showPhoneNumber && showEmail)
                {
                    onBackPressed();
                }
                else
                {
                    updateVisibility();
                }
            }
        });

        new Thread("getSsoThread")
        {
            @Override
            public final void run()
            {
                // A fresh list per attempt so that a list from an earlier attempt is never passed on.
                final ArrayList<NamedUrl> ssoList = new ArrayList<NamedUrl>();
                // A blocking download, which is why this work runs on its own thread.
                ArrayList<NamedUrl> ssoIdps = LoginMenu.downloadIdps(EditLoginInfoActivity.this);
                // Check if cancel button was pushed while we waited for the
                // response
                if (attemptCancelled.get())
                {
                    return;
                }
                ssoList.addAll(ssoIdps);

                // Start login activity and pass the SSO list
                final Intent intent = IntentFactory.createClearTopIntent(EditLoginInfoActivity.this, LoginActivity.class);
                intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_EDIT_LOGIN_INFO ");
                intent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_SSO_LIST",
                        ssoList);
                intent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_HAS_SERVER_CHANGE",
                        hasServerChange);
                // Checked both after the download and just before starting the activity, so a
                // cancel at either point stops the hand-off.
                if (attemptCancelled.get())
                {
                    return;
                }
                // The clear-top intent followed by finish replaces this screen with the login
                // screen, which receives the list and the server-change flag.
                startActivity(intent);
                finish();

            }
        }.start();

    }
}
