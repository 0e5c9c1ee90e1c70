/*
 * Tests the app's XMPP session over its life after login: connecting and hiding the connectivity
 * banner, reconnecting after the server closes the stream, going offline on sign-out, and logging
 * out when idle in the background, then logging in again on return. Most checks use connected,
 * which needs both the app's own flag and the presence that another client of alice last saw from
 * the app's resource. That way each change of state is confirmed from inside the app and from the
 * server's side.
 */
package com.belrito.android.contacts;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.login.LoginFlowTest;
import com.belrito.android.common.login.MainScreenTest;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;

import java.util.Collections;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The chat connection's life after login, against Prosody. */
@RunWith(RobolectricTestRunner.class)
public class XmppConnectionTest extends WithXmpp {

    /**
     * Set only by openMainWatchedByOtherClient, so a test that polls connected must call it first.
     */
    private ClientCommonApplication app;
    /** The app's presence as another client of alice sees it: true while available. */
    private volatile boolean appOnline;
    /**
     * Alice's second client; closed after each test that opened one.
     */
    private XMPPConnection other;

    @After
    public void disconnectOtherClient() {
        if (other != null) {
            other.disconnect();
        }
    }

    /**
     * Holds only when the app's flag and the watched presence both equal online, so a stale value
     * on either side keeps the wait going.
     */
    private LoginFlowTest.Condition connected(final boolean online) {
        return new LoginFlowTest.Condition() {
            public boolean holds() {
                return app.isXmppConnected() == online && appOnline == online;
            }
        };
    }

    private ActivityController<MainActivity> openMainWatchedByOtherClient() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup();
        app = ClientCommonApplication.getInstance();
        other = connect("alice", "alice-xmpp", "other");
        other.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                if ("alice@example.com/android".equals(packet.getFrom())) {
                    appOnline = ((Presence) packet).isAvailable();
                }
            }
        }, new PacketTypeFilter(Presence.class));
        // The app's presence may have come with the login, before the listener.
        appOnline = other.getRoster().getPresenceResource("alice@example.com/android").isAvailable();
        // Sending initial presence makes the server send this client the presences of alice's
        // other available resources, the app's included.
        other.sendPacket(new Presence(Presence.Type.available));
        waitFor(connected(true));
        return main;
    }

    @Test
    public void loginConnectsToXmppAndClearsTheBanner() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                return app.isXmppConnected()
                        && main.findViewById(R.id.connectivity_bar).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void kickedSessionReconnectsAndSignOutLogsOut() throws Exception {
        MainActivity main = openMainWatchedByOtherClient().get();
        // A new login with the app's resource makes Prosody close the app's stream (conflict).
        XMPPConnection kicker = connect("alice", "alice-xmpp", "android");
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                return !app.isXmppConnected();
            }
        });
        kicker.disconnect();
        // Cleared so that only a fresh available presence after the reconnect can satisfy the wait
        // below.
        appOnline = false; // the kicker was seen under the app's resource
        waitFor(connected(true));

        main.findViewById(R.id.left_drawer_sigout_view).performClick();
        final Intent[] logout = new Intent[1];
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                Intent next;
                // Drains every started intent, since other activities may have started before the
                // logout one; the last one with the logout action is kept.
                while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (LoginActivity.ACTION_LOGOUT.equals(next.getAction())) {
                        logout[0] = next;
                    }
                }
                return logout[0] != null;
            }
        });
        // The logout happens only once LoginActivity is built with this intent; after that both
        // the app's flag and the watcher must show offline.
        Robolectric.buildActivity(LoginActivity.class, logout[0]).setup();
        waitFor(connected(false));
    }

    @Test
    public void idleLogoutInTheBackgroundAndLoginOnReturn() throws Exception {
        ActivityController<MainActivity> main = openMainWatchedByOtherClient();
        // Idle logout is switched on for this test through the client settings map.
        app.getSettings().applyClientSettings(Collections.singletonMap("idleXmppLogoutEnabled", "true"));
        Intent callSettings = MainScreenTest.clickDrawerRow(main.get(), 4);
        main.pause();
        // The call settings screen shows over the main one, and a dialog-style screen briefly covers it.
        ActivityController<CallSettingsActivity> settings =
                Robolectric.buildActivity(CallSettingsActivity.class, callSettings).setup();
        // Main pauses, settings resume, a brief pause and resume follow, main stops, then settings
        // stop, so no activity is left started and the app counts as in the background.
        settings.pause().resume();
        main.stop();
        settings.pause().stop();
        // The idle timeout is one minute; until then the app stays online in the background.
        Thread.sleep(55000);
        // Checked at 55 seconds, just inside the minute, so a logout that comes too early fails
        // here.
        assertTrue(app.isXmppConnected());
        waitFor(connected(false));
        // Bringing main back to the foreground must log the app in again, seen from both sides.
        main.start().resume();
        waitFor(connected(true));
    }
}
