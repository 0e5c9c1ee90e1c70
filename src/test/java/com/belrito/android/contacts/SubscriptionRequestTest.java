/*
 * Checks that a presence subscription request from alice appears as a dialog in the app signed in
 * as bob, and that each answer picked there reaches alice as the matching presence type. The test
 * first waits for the app's connection and for a packet from the superpresence resource. It then
 * attaches a listener on alice's connection that records the type of each presence from bob into
 * aliceGot. askAndAnswer sends one request, waits for a new dialog, clicks the button and waits
 * for the expected type.
 */
package com.belrito.android.contacts;

import static com.belrito.android.common.login.LoginFlowTest.signInAs;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.login.LoginFlowTest;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Alice asks to see bob's presence; the main screen asks bob, who declines, then accepts. Bob has
 * presence aggregation, so UMS is logged in as him too (superpresence) and leaves the answer to him.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionRequestTest extends WithXmpp {

    /**
     * Written from Smack's listener thread and read by the polling thread, hence a thread-safe
     * list; it only grows, so a later check sees every earlier answer too.
     */
    private final List<Presence.Type> aliceGot = new CopyOnWriteArrayList<Presence.Type>();

    /** Alice asks, and bob answers with the dialog's button of this text. */
    private void askAndAnswer(XMPPConnection alice, MainActivity main, int button, final Presence.Type expected)
            throws Exception {
        // Remembered so that the wait ends only on a newly shown dialog, not on the one from an
        // earlier round.
        final Dialog before = ShadowDialog.getLatestDialog();
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo("bob@example.com");
        alice.sendPacket(subscribe);
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest != before && latest != null && latest.isShowing();
            }
        });
        ArrayList<View> found = new ArrayList<View>();
        // Finds views by their visible text as the app's resources give it; the first match is
        // clicked, so the label must be unique in the dialog.
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(found, main.getString(button), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                return aliceGot.contains(expected);
            }
        });
    }

    @Test
    public void requestShowsTheDialogAndTheAnswerReachesAlice() throws Exception {
        XMPPConnection other = connect("bob", "bob-xmpp", "other");
        // Created before the app logs in, so the superpresence session's first packet is kept.
        PacketCollector superPresence = other.createPacketCollector(new FromContainsFilter("bob@example.com/superpresence"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAs("bob@example.com", "bob-pass"))
                .setup().get();
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                return app.isXmppConnected();
            }
        });
        // Allows ten seconds for the superpresence session to send anything; a null here fails the
        // test.
        assertNotNull(superPresence.nextResult(10000));
        other.disconnect();
        XMPPConnection alice = connect("alice", "alice-xmpp", "test");
        try {
            alice.addPacketListener(new PacketListener() {
                public void processPacket(Packet packet) {
                    // The prefix test keeps presences from any of bob's resources, the
                    // superpresence one included.
                    if (packet.getFrom().startsWith("bob@example.com")) {
                        aliceGot.add(((Presence) packet).getType());
                    }
                }
            }, new PacketTypeFilter(Presence.class));

            askAndAnswer(alice, main, R.string.decline, Presence.Type.unsubscribed);
            // Nothing but bob's answer: UMS's session as bob did not accept for him.
            assertFalse(aliceGot.contains(Presence.Type.subscribed));
            askAndAnswer(alice, main, R.string.accept, Presence.Type.subscribed);
            // After accepting, the app's own contact list must also show a subscription to alice,
            // or both ways.
            waitFor(new LoginFlowTest.Condition() {
                public boolean holds() {
                    XmppContact contact = app.getContactManager().getXmppContact("alice@example.com");
                    return contact != null && contact.isSubscriptionToOrBoth();
                }
            });
        } finally {
            // In finally so a failed wait still closes alice's session.
            alice.disconnect();
        }
    }
}
