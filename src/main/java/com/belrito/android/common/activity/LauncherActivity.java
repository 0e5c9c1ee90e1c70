package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.settings.SessionUtils;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Entry of the app and of its notifications: without a session it opens the login, with one it
 * opens the main screen and passes on the action, data and extras it was started with.
 */
public class LauncherActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Intent next;
        if (ClientCommonApplication.getInstance().isLoggedIn() || SessionUtils.hasSavedSession())
        {
            next = new Intent(this, MainActivity.class);
            String action = intent.getAction();
            if (action != null && !Intent.ACTION_MAIN.equals(action))
            {
                next.setAction(action);
            }
            if (intent.getData() != null)
            {
                next.setData(intent.getData());
            }
            if (intent.getExtras() != null)
            {
                next.putExtras(intent.getExtras());
            }
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else
        {
            next = new Intent(this, LoginActivity.class);
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(next);
        finish();
    }
}
