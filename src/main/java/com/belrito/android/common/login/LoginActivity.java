/*
 * Drives sign-in through four panels: setup, progress, identity providers and credentials, with
 * showOnly keeping just one of them visible. handleIntent picks the starting panel from the intent
 * action. When the setup finishes, discovery runs on a worker thread, and its provider list
 * together with the stored SSO state decides between the providers panel and the credentials
 * panel. Password and browser-token sign-ins both go through login, which queries the server off
 * the UI thread and then either shows an error or stores the session and opens MainActivity. The
 * destroyed flag keeps late worker results from touching the views of a finished activity.
 */
package com.belrito.android.common.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.fragments.LoginServerNumberFragment;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.common.util.LoginMenu;
import com.belrito.android.common.view.SsoButton;
import com.belrito.android.log.Logger;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.JwtToken;
import com.belrito.android.xsilibrary.model.NamedUrl;
import com.welmelin.android.common.util.LoginSetupChecks;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The login: server setup (LoginServerNumberFragment), single sign-on discovery, then either the
 * identity providers of the server or user name and password checked against the XSI server. A
 * successful login stores the session and opens the main screen. A single sign-on login returns from
 * the browser as a VIEW intent with the user and its login token (JwtToken). ACTION_LOGOUT signs out first;
 * ACTION_EDIT_LOGIN_INFO comes from EditLoginInfoActivity with the discovered providers.
 */
public class LoginActivity extends AppCompatActivity implements LoginServerNumberFragment.OnServerChangedListener
{
    public static final String ACTION_LOGOUT = "com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT";
    /** Spelled as EditLoginInfoActivity sends it, with the trailing space. */
    public static final String ACTION_EDIT_LOGIN_INFO = "com.belrito.android.common.login.LoginActivity.ACTION_EDIT_LOGIN_INFO ";
    /**
     * Carries a serializable ArrayList of NamedUrl providers alongside ACTION_EDIT_LOGIN_INFO.
     */
    public static final String EXTRA_SSO_LIST = "com.belrito.android.common.login.LoginActivity.EXTRA_SSO_LIST";
    /**
     * When true, the stored user name is not prefilled, because it belongs to the previous server.
     */
    public static final String EXTRA_HAS_SERVER_CHANGE = "com.belrito.android.common.login.LoginActivity.EXTRA_HAS_SERVER_CHANGE";

    private static final String TAG = Logger.getClassTag(LoginActivity.class);

    private View setupView;
    private View progressView;
    private View ssoView;
    private ViewGroup ssoList;
    private View credentialsView;
    private TextView serverLabel;
    private EditText userNameEdit;
    private EditText passwordEdit;
    private TextView errorText;
    private Button signInButton;
    /**
     * Set in onDestroy and checked on the UI thread before worker results change any view, so a
     * result that arrives after the activity is gone is dropped.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ClientCommonApplication.initActivity(this);
        setContentView(R.layout.login_activity_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.login_toolbar);
        toolbar.setTitle(R.string.login_title);
        setSupportActionBar(toolbar);

        setupView = findViewById(R.id.login_setup_fragment);
        progressView = findViewById(R.id.login_progress_layout);
        ssoView = findViewById(R.id.login_sso_layout);
        ssoList = (ViewGroup) findViewById(R.id.login_sso_list);
        credentialsView = findViewById(R.id.login_credentials_layout);
        serverLabel = (TextView) findViewById(R.id.login_server_label);
        userNameEdit = (EditText) findViewById(R.id.login_user_name);
        passwordEdit = (EditText) findViewById(R.id.login_password);
        errorText = (TextView) findViewById(R.id.login_error);
        signInButton = (Button) findViewById(R.id.login_sign_in);

        // Both fields share one watcher, and only afterTextChanged does anything: it re-evaluates
        // the sign-in button after every edit.
        TextWatcher watcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                updateSignInButton();
            }
        };
        userNameEdit.addTextChangedListener(watcher);
        passwordEdit.addTextChangedListener(watcher);
        signInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                signIn();
            }
        });
        // The credentials panel and the providers panel each have a change-server link that leads
        // back to the setup panel.
        View.OnClickListener changeServer = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSetup();
            }
        };
        findViewById(R.id.login_change_server).setOnClickListener(changeServer);
        findViewById(R.id.login_sso_change_server).setOnClickListener(changeServer);

        // The launch intent is handled here; intents that reach a running instance arrive in
        // onNewIntent instead.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, such as the browser's sign-on callback,
        // rather than the one that launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    private void handleIntent(Intent intent)
    {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Logout and edit-login are checked before isLoggedIn, so they take effect even while a
        // session is active. A VIEW intent with data is the single sign-on callback.
        String action = intent.getAction();
        if (ACTION_LOGOUT.equals(action))
        {
            Logger.logDebug(TAG, "Signing out");
            app.endSession();
            ProgressActivity.hide(this);
            showSetup();
        }
        else if (ACTION_EDIT_LOGIN_INFO.equals(action))
        {
            boolean serverChanged = intent.getBooleanExtra(EXTRA_HAS_SERVER_CHANGE, false);
            // Null when the extra is absent, in which case showAuthentication chooses credentials
            // or setup from the SSO state alone.
            ArrayList<NamedUrl> providers = (ArrayList<NamedUrl>) intent.getSerializableExtra(EXTRA_SSO_LIST);
            // The name is read before endSession runs. After a server change an empty name is used
            // instead, so the old user is not offered.
            String userName = serverChanged ? "" : SessionUtils.getUserName();
            app.endSession();
            showAuthentication(providers, userName);
        }
        else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null)
        {
            completeSingleSignOn(intent.getData());
        }
        else if (app.isLoggedIn())
        {
            startMainActivity();
        }
        else
        {
            showSetup();
        }
    }

    /**
     * The setup has been stored in SessionUtils: find out how the server lets users sign in.
     */
    @Override
    public void onServerChanged(boolean changed)
    {
        // The progress panel stays up while discovery runs on its own thread, and the result comes
        // back through runOnUiThread.
        showOnly(progressView);
        new Thread("loginDiscovery")
        {
            @Override
            public void run()
            {
                final ArrayList<NamedUrl> providers = LoginMenu.downloadIdps(getApplicationContext());
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The activity can be destroyed while the download runs; in that case
                        // nothing is shown.
                        if (!destroyed)
                        {
                            showAuthentication(providers, "");
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * After discovery: the identity providers of an SSO server, user name and password for basic
     * authentication, or back to the setup when the server offers neither.
     */
    private void showAuthentication(ArrayList<NamedUrl> providers, String userName)
    {
        // State 2 with at least one provider shows the providers. State 2 with a null or empty
        // list, or state 3, asks for user name and password. Any other value, such as 0, returns
        // to the setup panel with a toast.
        int ssoState = SessionUtils.getSsoState();
        if (ssoState == 2 && providers != null && !providers.isEmpty())
        {
            showIdentityProviders(providers);
        }
        else if (ssoState == 2 || ssoState == 3)
        {
            showCredentials(userName, null);
        }
        else
        {
            showSetup();
            Toast.makeText(this, R.string.login_no_auth_method, Toast.LENGTH_LONG).show();
        }
    }

    private void showSetup()
    {
        showOnly(setupView);
    }

    private void showIdentityProviders(List<NamedUrl> providers)
    {
        // Buttons from an earlier discovery are removed first, so a second pass does not add
        // duplicates.
        ssoList.removeAllViews();
        for (final NamedUrl provider : providers)
        {
            SsoButton button = new SsoButton(this);
            ssoList.addView(button);
            button.bind(-1, provider.getName(), true);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // The provider URL opens in whatever app handles VIEW. The sign-in returns
                        // later as a VIEW intent that completeSingleSignOn handles.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(provider.getUrl())));
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // Shown when no installed app can open the provider URL.
                        Toast.makeText(LoginActivity.this, R.string.feature_not_supported, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        showOnly(ssoView);
    }

    private void showCredentials(String userName, String error)
    {
        serverLabel.setText(getString(R.string.login_server_label, SessionUtils.getServerUrl()));
        // An empty name leaves the field as it is, so text the user already typed survives a
        // redisplay.
        if (!TextUtils.isEmpty(userName))
        {
            userNameEdit.setText(userName);
        }
        if (error == null)
        {
            errorText.setVisibility(View.GONE);
        }
        else
        {
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
        }
        // The watcher only runs on edits, so the button is re-evaluated here for the fields as
        // they now stand.
        updateSignInButton();
        showOnly(credentialsView);
    }

    private void updateSignInButton()
    {
        // The user name is trimmed, so a name of only spaces keeps the button disabled. The
        // password is not trimmed, so a password of only spaces enables it.
        signInButton.setEnabled(!TextUtils.isEmpty(userNameEdit.getText().toString().trim())
                && !TextUtils.isEmpty(passwordEdit.getText().toString()));
    }

    private void signIn()
    {
        // The same trimmed name goes to the request and, on success, into the stored session.
        String userName = userNameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        LoginSetupChecks.hideSoftKeyboard(this, passwordEdit);
        // The client targets the XSI actions URL that the setup stored in SessionUtils.
        login(new XsiClient(getApplicationContext(), SessionUtils.getXsiActionsUrl(), userName, password), userName,
                password);
    }

    /**
     * The identity provider sends the browser back (the manifest's VIEW filter) with the signed-in
     * user and its login token, or without a token when it refused the sign-in.
     */
    private void completeSingleSignOn(Uri callback)
    {
        String userName = callback.getQueryParameter("user");
        JwtToken token = new JwtToken(callback.getQueryParameter("token"));
        // For example, a callback with a user parameter but no token, or with a token that
        // JwtToken rejects, goes back to the providers panel with the auth-failed toast.
        if (TextUtils.isEmpty(userName) || !token.isValid())
        {
            showOnly(ssoView);
            Toast.makeText(this, R.string.login_auth_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // A null password marks this as a token sign-in, and both the result handler and
        // onLoggedIn branch on that.
        login(new XsiClient(getApplicationContext(), SessionUtils.getXsiActionsUrl(), userName, token), userName, null);
    }

    /**
     * Checks the credentials (password, or the login token when password is null) with the user's
     * profile request, then reads the client settings and licences the server provisions; all on a
     * worker thread.
     */
    private void login(final XsiClient client, final String userName, final String password)
    {
        showOnly(progressView);
        // Cleared again in the UI runnable before the destroyed check, so the flag is reset even
        // if the activity is gone.
        SessionUtils.setLoginInProgress(true);
        new Thread("login")
        {
            @Override
            public void run()
            {
                UserProfileData profile = null;
                Map<String, String> clientSettings = null;
                List<String> licenses = null;
                int error = 0;
                try
                {
                    // The calls run in order, and the first failure skips the rest, leaving later
                    // values null. Those values are never used in that case, because error is then
                    // non-zero.
                    profile = client.getUserProfile();
                    clientSettings = client.getClientSettings();
                    licenses = client.getLicenses();
                    // Stored at once, before the outcome is known. UserServicesManager reads the
                    // call center profile from here.
                    SessionUtils.setCallSettingsData(client.fetchCallSettings());
                }
                catch (UnauthorizedXsiException e)
                {
                    // Rejected credentials get the auth-failed message. Any other XsiException is
                    // logged and reported as the server being unreachable.
                    error = R.string.login_auth_failed;
                }
                catch (XsiException e)
                {
                    Logger.logException(TAG, "Login failed", e);
                    error = R.string.login_server_unreachable;
                }
                // Copied into final locals so the UI runnable can capture them.
                final UserProfileData loggedInProfile = profile;
                final Map<String, String> loggedInSettings = clientSettings;
                final List<String> loggedInLicenses = licenses;
                final int loginError = error;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SessionUtils.setLoginInProgress(false);
                        if (destroyed)
                        {
                            return;
                        }
                        // A failed token sign-in goes back to the providers with a toast. A failed
                        // password sign-in clears only the password and shows the error inline,
                        // keeping the user name.
                        if (loginError != 0 && password == null)
                        {
                            showOnly(ssoView);
                            Toast.makeText(LoginActivity.this, loginError, Toast.LENGTH_LONG).show();
                        }
                        else if (loginError != 0)
                        {
                            passwordEdit.setText("");
                            showCredentials(userName, getString(loginError));
                        }
                        else
                        {
                            onLoggedIn(client, userName, password, loggedInProfile, loggedInSettings, loggedInLicenses);
                        }
                    }
                });
            }
        }.start();
    }

    private void onLoggedIn(XsiClient client, String userName, String password, UserProfileData profile,
            Map<String, String> clientSettings, List<String> licenses)
    {
        // A password sign-in stores the password; a token sign-in stores the token the client
        // holds after its requests.
        if (password != null)
        {
            SessionUtils.saveSession(userName, password);
        }
        else
        {
            SessionUtils.saveSession(userName, new JwtToken(client.getToken()));
        }
        // Profile, settings and licences go into SessionUtils before the application session
        // starts with the same values and the authenticated client.
        SessionUtils.saveUserProfile(profile);
        SessionUtils.setClientSettings(clientSettings);
        SessionUtils.setLicenses(licenses);
        ClientCommonApplication.getInstance().startSession(client, profile, clientSettings, licenses);
        startMainActivity();
    }

    private void startMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task before MainActivity starts, so pressing Back
        // on the main screen does not lead to this screen. finish ends this instance either way.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showOnly(View visible)
    {
        // Only the panel passed in is shown. A view that is not in this array leaves all four
        // hidden.
        View[] panels = {setupView, progressView, ssoView, credentialsView};
        for (View panel : panels)
        {
            panel.setVisibility(panel == visible ? View.VISIBLE : View.GONE);
        }
    }
}
