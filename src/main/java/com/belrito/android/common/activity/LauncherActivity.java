package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belrito.android.common.invite.UrlSchemeCallEvent;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.settings.SessionUtils;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Entry of the app and of its notifications: without a session it opens the login, with one it
 * opens the main screen and passes on the action, data and extras it was started with. A call
 * from outside (the phone dialer's number from BelritoNativeActivity, or a sip:/tel: URL with an
 * optional "?type=video") is kept as the pending URL-scheme call, which the main screen places
 * when it resumes, after the login when there is no session.
 */
public class LauncherActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        keepCall(intent);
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

    private static void keepCall(Intent intent)
    {
        String address = null;
        String type = "audio";
        Uri data = intent.getData();
        if ("android.intent.action.CALL_PRIVILEGED".equals(intent.getAction()))
        {
            address = intent.getStringExtra("com.belrito.android.common.activity.MainActivity.EXTRA_REMOTE_CONTACT_URI");
        }
        else if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null)
        {
            String[] parts = data.getSchemeSpecificPart().split("\\?", 2);
            address = parts[0];
            String given = parts.length > 1 ? Uri.parse("?" + parts[1]).getQueryParameter("type") : null;
            if (given != null)
            {
                type = given;
            }
        }
        if (address != null && address.length() > 0)
        {
            ClientCommonApplication.getInstance().setPendingUrlSchemeEvent(new UrlSchemeCallEvent(address, type));
        }
    }
}
