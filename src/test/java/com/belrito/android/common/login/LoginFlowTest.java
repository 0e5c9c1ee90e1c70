/*
 * Tests of the login screens from the launcher on, plus static helpers that other tests reuse to
 * sign in and wait. openLogin drains old activity starts, runs LauncherActivity and builds the
 * LoginActivity it started. signIn fills the setup fields, waits for the credentials layout and
 * submits. signInAt returns the next started intent without building it, so callers choose how to
 * build MainActivity. waitFor drives all asynchronous checks by idling the main looper while
 * background threads finish.
 */
package com.belrito.android.common.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.settings.SessionUtils;
import com.smartucone.android.R;
import com.smartucone.android.WithXsiServer;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the login, from the manifest's launcher on, against the XSI stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest extends WithXsiServer {
    /**
     * Position indexes into the region spinner; the setup test asserts three entries.
     */
    private static final int LOCAL = 0;
    private static final int LOCAL_SSO = 1;
    private static final int USER_DEFINED = 2;

    /**
     * Lets callers pass a condition as an anonymous class or a lambda.
     */
    public interface Condition {
        boolean holds();
    }

    /** Idles the main looper until the work that the login's threads post back has run. */
    public static void waitFor(Condition condition) throws InterruptedException {
        // Polls until the condition holds, for up to 15000 ms. The looper is idled before each
        // check, so results posted by threads have run. The 20 ms sleep gives those threads time
        // to post. The condition is always checked at least once.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The text that an avatar's default badge draws (the initials), or "" for a picture. */
    public static String avatarText(View avatar) {
        // Draws the drawable onto a canvas whose Robolectric shadow records text draws; the first
        // recorded text is returned. Any avatar that is not an ImageView fails the cast.
        Canvas canvas = new Canvas();
        ((ImageView) avatar).getDrawable().draw(canvas);
        return shadowOf(canvas).getTextHistoryCount() == 0 ? "" : shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Activity openLogin() {
        // Screens that an earlier session started are not this sign-in's.
        while (nextStarted() != null) {
        }
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent login = nextStarted();
        // LauncherActivity must open LoginActivity when there is no session.
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    static void continueSetup(Activity login, int region, String serverUrl) {
        ((Spinner) login.findViewById(R.id.region_selector)).setSelection(region);
        if (serverUrl != null) {
            ((EditText) login.findViewById(R.id.login_server_address)).setText(serverUrl);
        }
        ((EditText) login.findViewById(R.id.login_enterprise_email)).setText("alice@example.com");
        login.findViewById(R.id.login_continue).performClick();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void signIn(final Activity login, String user, String password) throws InterruptedException {
        // Uses the local region without a server URL.
        signIn(login, LOCAL, null, user, password);
    }

    static void signIn(final Activity login, int region, String serverUrl, String user, String password)
            throws InterruptedException {
        continueSetup(login, region, serverUrl);
        // The credentials appear only after discovery finishes, so typing waits for them.
        waitFor(new Condition() {
            public boolean holds() {
                return shown(login, R.id.login_credentials_layout);
            }
        });
        ((EditText) login.findViewById(R.id.login_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_sign_in).performClick();
    }

    /** Signs alice in from the launcher and returns the intent that opens the main screen. */
    public static Intent signInAlice() throws InterruptedException {
        return signInAs("alice@example.com", "alice-pass");
    }

    public static Intent signInAs(String user, String password) throws InterruptedException {
        return signInAt(null, user, password);
    }

    /** Signs in at a server of the user's own (null: the local region) from the launcher. */
    public static Intent signInAt(String serverUrl, String user, String password) throws InterruptedException {
        final Activity login = openLogin();
        // A null URL selects LOCAL; any other URL selects USER_DEFINED.
        signIn(login, serverUrl == null ? LOCAL : USER_DEFINED, serverUrl, user, password);
        final Intent[] main = new Intent[1];
        waitFor(new Condition() {
            public boolean holds() {
                // The first activity started after submitting is taken as the main screen's
                // intent.
                main[0] = nextStarted();
                return main[0] != null;
            }
        });
        return main[0];
    }

    @Test
    public void launchWithoutSessionShowsTheSetup() {
        Activity login = openLogin();
        Spinner regions = (Spinner) login.findViewById(R.id.region_selector);
        // The three regions match the constants above.
        assertEquals(3, regions.getAdapter().getCount());
        assertTrue(shown(login, R.id.login_enterprise_email));
        // A fixed region hides the server fields; the user-defined one shows them.
        assertFalse(shown(login, R.id.login_server_address));
        regions.setSelection(USER_DEFINED);
        assertTrue(shown(login, R.id.login_server_address));
        assertTrue(shown(login, R.id.login_xsi_actions_path));
    }

    @Test
    public void setupChecksTheUrlAndDiscoversHowToSignIn() throws Exception {
        final Activity login = openLogin();
        continueSetup(login, USER_DEFINED, "not a url");
        // A malformed URL shows a toast and leaves the setup visible.
        assertEquals(login.getString(R.string.invalidcontactname), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(login, R.id.login_setup_fragment));

        continueSetup(login, USER_DEFINED, "http://127.0.0.1:8090");
        // The server URL is saved at continue, before discovery completes.
        assertEquals("http://127.0.0.1:8090", SessionUtils.getServerUrl());
        waitFor(new Condition() {
            public boolean holds() {
                return shown(login, R.id.login_credentials_layout);
            }
        });

        // The localhost server offers single sign-on: its identity providers are listed.
        continueSetup(login, LOCAL_SSO, null);
        waitFor(new Condition() {
            public boolean holds() {
                return shown(login, R.id.login_sso_layout);
            }
        });
        // The two child rows are the listed identity providers.
        assertEquals(2, ((ViewGroup) login.findViewById(R.id.login_sso_list)).getChildCount());
    }

    @Test
    public void serverWithoutSignInGoesBackToTheSetup() throws Exception {
        final Activity login = openLogin();
        // Nothing listens on port 1: discovery finds no way to sign in.
        continueSetup(login, USER_DEFINED, "http://127.0.0.1:1");
        waitFor(new Condition() {
            public boolean holds() {
                return login.getString(R.string.login_no_auth_method).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(shown(login, R.id.login_setup_fragment));
        // With no sign-in method found, the SSO state is -1.
        assertEquals(-1, SessionUtils.getSsoState());
    }

    @Test
    public void wrongPasswordStaysOnLogin() throws Exception {
        final Activity login = openLogin();
        signIn(login, "alice@example.com", "wrong");
        waitFor(new Condition() {
            public boolean holds() {
                return shown(login, R.id.login_error);
            }
        });
        assertEquals(login.getString(R.string.login_auth_failed),
                ((TextView) login.findViewById(R.id.login_error)).getText().toString());
        // A failed password starts no activity and leaves no active session.
        assertNull(nextStarted());
        assertFalse(SessionUtils.isSessionActive());
    }

    @Test
    public void loginOpensTheMainScreenWithTheServersSettings() throws Exception {
        Intent main = signInAlice();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(SessionUtils.isSessionActive());
        // The phone number and XMPP domain come from the server's provisioning.
        assertEquals("+15550101001", SessionUtils.getUserProfile().getOwnPhoneNumber());
        assertEquals("example.com", ClientCommonApplication.getInstance().getSettings().getXmppDomain());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Of the server's tab order, history needs a call-log licence, which the stand-in does not
        // provision; chat and rooms come with the XMPP it does.
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        // Four tabs in the server's order, each identified by its tag.
        assertEquals(4, tabs.getTabCount());
        assertEquals("contacts", tabs.getTabAt(0).getTag());
        assertEquals("call", tabs.getTabAt(1).getTag());
        assertEquals("im", tabs.getTabAt(2).getTag());
        assertEquals("rooms", tabs.getTabAt(3).getTag());
    }
}
