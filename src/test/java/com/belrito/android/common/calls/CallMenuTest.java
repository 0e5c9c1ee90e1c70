/*
 * Drives the dial pad's overflow menu against a local XsiServer on port 8193 that holds two of
 * alice's calls: one parked and one active at a desk. Each step opens the menu, taps an entry by
 * its position, then polls with waitFor until the expected state shows, because the app reacts
 * asynchronously. The steps must run in the written order, since each one starts from the state
 * the previous one left. The After method destroys the activity, stops the server and clears the
 * callengine.server property that pointed the app at it.
 */
package com.belrito.android.common.calls;

import static com.belrito.android.common.login.LoginFlowTest.signInAt;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.login.LoginFlowTest;
import com.belrito.android.common.settings.CallPreferences;
import com.smartucone.android.R;
import com.smartucone.android.WithXsiServer;
import com.smartucone.android.stubs.XsiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The dial pad's overflow menu: call pull, park retrieve and the VoIP-mode switch. */
@RunWith(RobolectricTestRunner.class)
public class CallMenuTest extends WithXsiServer {
    private XsiServer server;
    private ActivityController<MainActivity> main;
    private final CallController calls = CallController.getInstance();

    @After
    public void stop() {
        main.pause().stop().destroy();
        server.stop();
        System.clearProperty("callengine.server");
    }

    /** Opens the overflow menu and taps its entry. */
    private void choose(final int position) throws InterruptedException {
        // Runs pending main-looper work first, so the dial pad's views are settled before the
        // overflow button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.get().findViewById(R.id.menuOverflow).performClick();
        // The menu fragment appears asynchronously. The ListView is read only once both the
        // fragment and its view exist; before that the cast below would get null.
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                Fragment menu = main.get().getSupportFragmentManager().findFragmentByTag("MENU_OVERFLOW_FRAGMENT_DIALPAD");
                return menu != null && menu.getView() != null;
            }
        });
        ListView menu = (ListView) main.get().getSupportFragmentManager()
                .findFragmentByTag("MENU_OVERFLOW_FRAGMENT_DIALPAD").getView();
        menu.performItemClick(null, position, 0);
    }

    /** The code was dialed, and the server connected it to the call it took from another device. */
    private void dialed(String code, final String taken) throws InterruptedException {
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                // The taken call must also disappear from alice's call list on the server. That
                // proves the pull or retrieve took that call over, not merely that some call was
                // placed.
                return calls.getCurrentCall() != null && calls.getCurrentCall().isAccepted()
                        && !server.getCalls("alice@example.com").toString().contains(taken);
            }
        });
        assertEquals(code, calls.getCurrentCall().getDisplayNumber());
        // Ending the call lets the next menu step start with no current call.
        calls.endCall(calls.getCurrentCall().getId());
    }

    private void voipMode(final boolean on) throws InterruptedException {
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                // Waits until both the stored preference and the on-screen label agree, since
                // either can lag behind the tap.
                return CallPreferences.isVoipModeActive() == on && main.get().getString(
                        on ? R.string.voip_mode_on : R.string.voip_mode_off).equals(
                        ((TextView) main.get().findViewById(R.id.voip_mode_label)).getText().toString());
            }
        });
    }

    @Test
    public void overflowMenuPullsRetrievesAndSwitchesVoipMode() throws Exception {
        server = XsiServer.start(8193);
        // This is set before the activity is built, so the app talks to this server from the
        // start.
        System.setProperty("callengine.server", "http://127.0.0.1:8193");
        server.addCall("alice@example.com", "parked", "Carol", "tel:+15550101003", "Parked");
        server.addCall("alice@example.com", "desk", "Bob Baker", "tel:+15550101002", "Active");
        main = Robolectric.buildActivity(MainActivity.class,
                signInAt("http://127.0.0.1:8193", "alice@example.com", "alice-pass")).setup();
        main.get().showDialpad();
        // Entry 0 dials *11 and takes over the desk call. Entry 1 dials *88 and retrieves the
        // parked call.
        choose(0);
        dialed("*11", "desk");
        choose(1);
        dialed("*88", "parked");
        // VoIP mode starts on, so each tap on entry 2 toggles it: on, then off, then on.
        voipMode(true);
        choose(2);
        voipMode(false);
        choose(2);
        voipMode(true);
    }
}
