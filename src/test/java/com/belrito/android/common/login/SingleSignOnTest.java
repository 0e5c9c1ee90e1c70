/*
 * Walks the single sign-on path. The launcher without a session starts LoginActivity, the setup
 * step leads to the provider list, and a provider row opens the browser on the provider's URL.
 * signInAtProvider plays the browser: it posts the form to that URL and turns the redirect into
 * the VIEW intent the app would receive. Each such intent goes back to the same LoginActivity
 * through its controller's newIntent, first with a wrong password and then with the right one.
 * After that, the session, profile and token expiry are checked, and the main screen is resumed
 * until the expiry banner shows.
 */
package com.belrito.android.common.login;

import static com.belrito.android.common.login.LoginFlowTest.nextStarted;
import static com.belrito.android.common.login.LoginFlowTest.shown;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.settings.SessionUtils;
import com.smartucone.android.R;
import com.smartucone.android.WithXsiServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Single sign-on at the identity provider of the XSI stand-in, back to the login from the browser. */
@RunWith(RobolectricTestRunner.class)
public class SingleSignOnTest extends WithXsiServer {

    /** What the browser does: posts the sign-in form and returns where the provider redirects it. */
    private static Intent signInAtProvider(String url, String user, String password) throws Exception {
        // Redirects are not followed, so the 302 and its Location header can be read. That
        // location is the app's return URL and becomes the data of the VIEW intent.
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setInstanceFollowRedirects(false);
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        // The user is URL-encoded because it contains '@'. The password goes in as it is, which
        // the passwords used here allow.
        out.write(("user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + password).getBytes("UTF-8"));
        out.close();
        // A provider that answers with anything other than a redirect fails the test here, and
        // that holds for the wrong password too.
        assertEquals(302, http.getResponseCode());
        return new Intent(Intent.ACTION_VIEW, Uri.parse(http.getHeaderField("Location")));
    }

    @Test
    public void signOnAtTheProviderOpensTheMainScreenWithTheToken() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // The LoginActivity is built from the launcher's started intent and kept in a controller.
        // Later returns from the browser are delivered to this same instance through newIntent.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, nextStarted()).setup();
        final Activity login = controller.get();
        // After continueSetup, the test waits until the single sign-on layout is the one shown.
        LoginFlowTest.continueSetup(login, 1, null);
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                return shown(login, R.id.login_sso_layout);
            }
        });
        ((ViewGroup) login.findViewById(R.id.login_sso_list)).getChildAt(0).performClick();
        // Clicking the first provider starts a VIEW intent whose data is the provider's sign-in
        // URL; both attempts below use it.
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // A refused sign-in comes back without a token: the providers stay with the message.
        controller.newIntent(signInAtProvider(browser.getDataString(), "alice@example.com", "wrong"));
        // The refused attempt is reported by toast, and the activity stays on the provider list.
        assertEquals(login.getString(R.string.login_auth_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(login, R.id.login_sso_layout));
        assertFalse(SessionUtils.isSessionActive());

        // The same provider URL with the right password returns a redirect that carries a token.
        controller.newIntent(signInAtProvider(browser.getDataString(), "alice@example.com", "alice-pass"));
        final Intent[] main = new Intent[1];
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                // Any started intent ends the wait; MainActivity is built from that intent below.
                main[0] = nextStarted();
                return main[0] != null;
            }
        });
        assertTrue(SessionUtils.hasSavedSession());
        // With a token sign-on, the stored password is empty.
        assertEquals("", SessionUtils.getPassword());
        assertEquals("+15550101001", SessionUtils.getUserProfile().getOwnPhoneNumber());
        // The provider's token lasts 50 hours: the banner tells of two days once all else is up.
        assertTrue(SessionUtils.getTokenExpiration() > System.currentTimeMillis() / 1000);
        final ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, main[0]).setup();
        final MainActivity activity = screen.get();
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                // Pausing and resuming on each check gives the screen the chance to refresh its
                // connectivity label until it reads the two-day warning.
                screen.pause().resume();
                return activity.getString(R.string.token_expiration_warning_two_days).equals(
                        ((TextView) activity.findViewById(R.id.connectivity_label)).getText().toString());
            }
        });
    }
}
