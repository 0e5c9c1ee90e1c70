package com.belrito.android.contacts;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;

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
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Bob asks to see alice's presence; the main screen asks alice, who declines, then accepts. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionRequestTest extends WithXmpp {

    private final List<Presence.Type> bobGot = new CopyOnWriteArrayList<Presence.Type>();

    /** Bob asks, and alice answers with the dialog's button of this text. */
    private void askAndAnswer(XMPPConnection bob, MainActivity main, int button, final Presence.Type expected)
            throws Exception {
        final Dialog before = ShadowDialog.getLatestDialog();
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo("alice@example.com");
        bob.sendPacket(subscribe);
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest != before && latest != null && latest.isShowing();
            }
        });
        ArrayList<View> found = new ArrayList<View>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(found, main.getString(button), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                return bobGot.contains(expected);
            }
        });
    }

    @Test
    public void requestShowsTheDialogAndTheAnswerReachesBob() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                return app.isXmppConnected();
            }
        });
        XMPPConnection bob = connect("bob", "bob-xmpp", "test");
        try {
            bob.addPacketListener(new PacketListener() {
                public void processPacket(Packet packet) {
                    if (packet.getFrom().startsWith("alice@example.com")) {
                        bobGot.add(((Presence) packet).getType());
                    }
                }
            }, new PacketTypeFilter(Presence.class));

            askAndAnswer(bob, main, R.string.decline, Presence.Type.unsubscribed);
            askAndAnswer(bob, main, R.string.accept, Presence.Type.subscribed);
            waitFor(new LoginFlowTest.Condition() {
                public boolean holds() {
                    XmppContact contact = app.getContactManager().getXmppContact("bob@example.com");
                    return contact != null && contact.isSubscriptionToOrBoth();
                }
            });
        } finally {
            bob.disconnect();
        }
    }
}
