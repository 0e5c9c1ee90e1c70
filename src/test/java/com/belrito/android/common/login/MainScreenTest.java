/*
 * Drives the main screen that MainActivity shows after sign-in, using Robolectric: its one-time
 * wifi sleep policy dialog, the launcher's shortcut for a saved session, sign-out during a call,
 * and the drawer rows for preferences, about and the external link. openMain and clickDrawerRow
 * are the shared entry points, and LocationSettingsTest uses clickDrawerRow as well. Each test
 * reads the activity the app started through nextStarted and then builds that activity from the
 * captured intent itself. The chain of screens is therefore followed one start at a time, and the
 * state is checked between starts.
 */
package com.belrito.android.common.login;

import static com.belrito.android.common.login.LoginFlowTest.nextStarted;
import static com.belrito.android.common.login.LoginFlowTest.shown;
import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.AboutActivity;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapters.DrawerListAdapter;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.settings.SessionUtils;
import com.smartucone.android.R;
import com.smartucone.android.WithXsiServer;
import com.welmelin.android.common.ui.setting.EditLoginInfoActivity;
import com.welmelin.android.common.ui.setting.PreferencesActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The main screen after login: saved session, drawer rows, edit login info and sign out. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends WithXsiServer {

    /**
     * Builds MainActivity from the intent signInAlice returns and takes it through setup. It then
     * idles the main looper, so work the activity posted during setup has run before any test
     * reads its views.
     */
    private static MainActivity openMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Clicks the drawer row of a menu id; the list has the own-presence row as its header. */
    public static Intent clickDrawerRow(MainActivity main, int menuId) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer_list_view);
        // The drawer's adapter is a HeaderViewListAdapter because of the header row. The
        // DrawerListAdapter inside it is unwrapped so that menu ids can be looked up by data
        // index.
        DrawerListAdapter rows = (DrawerListAdapter) ((HeaderViewListAdapter) drawer.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getMenuItem(i) == menuId) {
                // Data index i sits after the header views in the list. With one header, the row
                // at data index 4 is clicked at list position 5, and the same number is passed as
                // the id.
                int position = i + drawer.getHeaderViewsCount();
                // getChildAt indexes the laid-out children, so this relies on the drawer being
                // laid out from its top. nextStarted then returns the activity the click started.
                drawer.performItemClick(drawer.getChildAt(position), position, position);
                return nextStarted();
            }
        }
        // Reached only when no row carries the menu id. A missing menu entry therefore fails here
        // rather than later with a null intent.
        throw new AssertionError("no drawer row " + menuId);
    }

    @Test
    public void wifiSleepPolicyDialogShowsOnceOnTheFirstMainScreen() throws Exception {
        // The system setting is put at its default value before the first main screen opens; the
        // dialog asserted below appears under that setting.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
        openMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> message = new ArrayList<View>();
        // The search covers the dialog's whole view tree, so exactly one match means the message
        // is shown once.
        dialog.getWindow().getDecorView().findViewsWithText(message,
                RuntimeEnvironment.getApplication().getString(R.string.wifi_sleep_policy_body_message), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, message.size());
        dialog.dismiss();
        // A second main screen is built after the dismissal, this time without a sign-in intent.
        // If the latest dialog is still the same object, no new dialog was created for it.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void savedSessionGoesStraightToTheMainScreen() throws Exception {
        // Signing in stores the session; the returned intent is unused because only the saved
        // state matters here.
        signInAlice();
        assertTrue(SessionUtils.hasSavedSession());

        Intent fromNotification = new Intent(Intent.ACTION_VIEW);
        fromNotification.putExtra("extra_remote_contact_uri", "bob@example.com");
        // The launcher gets a VIEW intent shaped like one from a notification. With a saved
        // session, it starts MainActivity directly and passes on the action and the contact extra,
        // as checked below.
        Robolectric.buildActivity(LauncherActivity.class, fromNotification).setup();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, main.getAction());
        assertEquals("bob@example.com", main.getStringExtra("extra_remote_contact_uri"));
    }

    @Test
    public void signOutClearsTheSessionAndShowsLogin() throws Exception {
        MainActivity main = openMain();
        // A call answered by the far end is up when alice signs out.
        Call call = CallController.getInstance().placeCall("6093514", false);
        // remoteAnswer moves the placed call into the answered state through the SIP call manager
        // before the sign-out begins.
        CallController.getInstance().getSipCallManager().remoteAnswer(call.getId());
        // Sign-out is a separate view in the drawer rather than a menu row, so it is clicked
        // directly.
        main.findViewById(R.id.left_drawer_sigout_view).performClick();
        final Intent[] logout = new Intent[1];
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                Intent next;
                // Every started intent is drained on each check, since the sign-out can start
                // other activities besides LoginActivity. Only the LoginActivity intent is kept,
                // and it is held in an array so the anonymous class can write it.
                while ((next = nextStarted()) != null) {
                    if (LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
                        logout[0] = next;
                    }
                }
                return logout[0] != null;
            }
        });
        assertEquals(LoginActivity.ACTION_LOGOUT, logout[0].getAction());

        // The session state is checked after LoginActivity has handled the logout intent that the
        // sign-out produced.
        Activity login = Robolectric.buildActivity(LoginActivity.class, logout[0]).setup().get();
        assertFalse(SessionUtils.isSessionActive());
        assertFalse(SessionUtils.hasSavedSession());
        assertTrue(shown(login, R.id.login_setup_fragment));
        // The server setup stays for the next login.
        assertEquals("http://127.0.0.1:8090", SessionUtils.getServerUrl());
        // The call ended with the sign-out: the next user's main screen shows no call.
        assertFalse(CallController.getInstance().isCurrentlyCalling());
        // A fresh sign-in as another user builds a new main screen. Idling the looper lets its
        // posted updates run, so the call area's visibility reflects the current call state.
        MainActivity next = Robolectric.buildActivity(MainActivity.class, LoginFlowTest.signInAs("bob@example.com", "bob-pass")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, next.findViewById(R.id.current_calls_layout).getVisibility());
    }

    @Test
    public void editLoginInfoReturnsToSignInWithTheUser() throws Exception {
        MainActivity main = openMain();
        // Menu id 5 is the drawer row that opens PreferencesActivity, as the next assertion
        // checks.
        Intent preferences = clickDrawerRow(main, 5);
        assertEquals(PreferencesActivity.class.getName(), preferences.getComponent().getClassName());
        Activity prefs = Robolectric.buildActivity(PreferencesActivity.class, preferences).setup().get();
        ArrayList<View> found = new ArrayList<View>();
        // The edit-login-info entry is found by its visible text in the preferences window, and
        // the first match is clicked.
        prefs.getWindow().getDecorView().findViewsWithText(found, prefs.getString(R.string.edit_login_info),
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent edit = nextStarted();
        assertEquals(EditLoginInfoActivity.class.getName(), edit.getComponent().getClassName());

        final Activity editActivity = Robolectric.buildActivity(EditLoginInfoActivity.class, edit).setup().get();
        // Continuing on the edit screen leads back to LoginActivity with ACTION_EDIT_LOGIN_INFO.
        // Unlike the sign-out test, this condition takes one started intent per check and keeps it
        // only if it targets LoginActivity.
        editActivity.findViewById(R.id.login_continue).performClick();
        final Intent[] login = new Intent[1];
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                Intent next = nextStarted();
                if (next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
                    login[0] = next;
                }
                return login[0] != null;
            }
        });
        assertEquals(LoginActivity.ACTION_EDIT_LOGIN_INFO, login[0].getAction());
        Activity signIn = Robolectric.buildActivity(LoginActivity.class, login[0]).setup().get();
        // The credentials page is the one shown, with the current user's name already filled in.
        assertTrue(shown(signIn, R.id.login_credentials_layout));
        assertEquals("alice@example.com", ((EditText) signIn.findViewById(R.id.login_user_name)).getText().toString());
    }

    @Test
    public void aboutShowsItsPages() throws Exception {
        MainActivity main = openMain();
        // Menu id 7 opens AboutActivity.
        Intent about = clickDrawerRow(main, 7);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(shown(activity, R.id.infoView));
        assertEquals("Version 1.0 (mobile)", ((TextView) activity.findViewById(R.id.version_name)).getText().toString());
        assertEquals("1.0.1", ((TextView) activity.findViewById(R.id.build_number)).getText().toString());
        // Tapping legal loads content into the web view and swaps the info view for the web view
        // layout. The shadow records the last loadDataWithBaseURL call, so its data can be checked
        // for being non-empty.
        activity.findViewById(R.id.legal).performClick();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.legalWebView));
        assertNotNull(web.getLastLoadDataWithBaseURL());
        assertTrue(web.getLastLoadDataWithBaseURL().data.length() > 0);
        assertTrue(shown(activity, R.id.webViewLayout));
        assertFalse(shown(activity, R.id.infoView));
    }

    @Test
    public void externalLinkOpensTheServersUrl() throws Exception {
        // Menu id 10 starts a VIEW intent whose URL is the server address followed by /help, so
        // the link follows the configured server.
        Intent link = clickDrawerRow(openMain(), 10);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:8090/help", link.getDataString());
    }
}
