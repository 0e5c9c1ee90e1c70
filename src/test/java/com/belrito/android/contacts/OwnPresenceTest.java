/*
 * Tests the own presence set and shown in the drawer against a live XMPP server, with extra Smack
 * connections acting as alice's second client and as bob. The first test sets a message and the
 * away mode through the presence editor and the message screen. It then checks bob's roster, his
 * pubsub events and the drawer row, the userinfo extension with alice's name, and that nothing of
 * it carries over when bob signs in next. The second test publishes a status and a vCard photo
 * from the other client, waits for the drawer to show both, then checks a later status update. The
 * helpers send raw pubsub IQs and reach the drawer's header row and a screen's content root.
 */
package com.belrito.android.contacts;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.EditIMMessageActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.PresenceEditActivity;
import com.belrito.android.common.login.LoginFlowTest;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;

import java.io.ByteArrayOutputStream;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The own presence, status message and avatar, from the drawer's presence row, against Prosody. */
@RunWith(RobolectricTestRunner.class)
public class OwnPresenceTest extends WithXmpp {

    /**
     * Pubsub node holding alice's status text; createNode, publish, bob's subscribe and the
     * subscriptions query all address it.
     */
    private static final String NODE = "presence-status-text-alice-example.com";

    /** An IQ to the pubsub service; the reply's XML, or "" without one. */
    private static String pubsub(XMPPConnection connection, IQ.Type type, final String xml) {
        // Anonymous IQ whose child element is the given raw XML, so any pubsub request can be sent
        // without its own packet class.
        IQ iq = new IQ() {
            public String getChildElementXML() {
                return xml;
            }
        };
        iq.setType(type);
        iq.setTo("pubsub.example.com");
        // The collector is created before sending and matches on the packet id, so a fast reply is
        // not missed; it is cancelled afterwards so it stops collecting.
        PacketCollector replies = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        connection.sendPacket(iq);
        // Waits up to five seconds. An error reply comes back as its XML like any other, so
        // createNode can ignore a conflict simply by ignoring the result.
        IQ reply = (IQ) replies.nextResult(5000);
        replies.cancel();
        return reply == null ? "" : reply.toXML();
    }

    /** The own status node; a conflict when an earlier run made it. */
    private static void createNode(XMPPConnection alice) {
        pubsub(alice, IQ.Type.SET, "<pubsub xmlns='http://jabber.org/protocol/pubsub'><create node='" + NODE + "'/></pubsub>");
    }

    private static void publish(XMPPConnection connection, String status) {
        pubsub(connection, IQ.Type.SET, "<pubsub xmlns='http://jabber.org/protocol/pubsub'><publish node='" + NODE
                + "'><item id='presence-status-text-data-item-alice-example.com'><presencestorage><presence><status>"
                + status + "</status></presence></presencestorage></item></publish></pubsub>");
    }

    /** The drawer list's header row: the own presence. */
    private static View presenceRow(MainActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer_list_view);
        // The adapter's first row is rendered with no view to reuse; its first child is the
        // presence view whose texts and avatar the tests read.
        return ((ViewGroup) drawer.getAdapter().getView(0, null, drawer)).getChildAt(0);
    }

    private static boolean shows(View row, int id, String text) {
        // A missing view with this id throws a NullPointerException rather than returning false.
        return text.equals(((TextView) row.findViewById(id)).getText().toString());
    }

    /** The root view of an activity's content. */
    private static ViewGroup content(android.app.Activity activity) {
        // The content frame's first child is the inflated layout; the tests then pick rows by
        // child index from it.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void presenceAndMessageSetFromTheDrawerReachBob() throws Exception {
        // bob asks for alice's presence; alice's other client (Smack accepts all) agrees and makes
        // the status node unless an earlier run did.
        XMPPConnection other = connect("alice", "alice-xmpp", "other");
        createNode(other);
        final XMPPConnection bob = connect("bob", "bob-xmpp", "test");
        final Roster roster = bob.getRoster();
        // Creating the entry sends a subscription request; the wait for type to means alice's
        // other client accepted it, so bob receives her presence from then on.
        roster.createEntry("alice@example.com", "Alice", null);
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                return roster.getEntry("alice@example.com") != null
                        && roster.getEntry("alice@example.com").getType() == RosterPacket.ItemType.to;
            }
        });
        other.disconnect();
        // bob follows alice's status node too.
        final PacketCollector events = bob.createPacketCollector(
                new PacketExtensionFilter("event", "http://jabber.org/protocol/pubsub#event"));
        pubsub(bob, IQ.Type.SET, "<pubsub xmlns='http://jabber.org/protocol/pubsub'><subscribe node='" + NODE
                + "' jid='bob@example.com/test'/></pubsub>");

        MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        final View row = presenceRow(main);
        row.performClick();
        PresenceEditActivity edit = Robolectric.buildActivity(PresenceEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup rows = content(edit);
        // This child of the editor opens the message screen for a result, which the lines below
        // complete.
        rows.getChildAt(3).performClick();
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        EditIMMessageActivity message = Robolectric.buildActivity(EditIMMessageActivity.class, request.intent)
                .setup().get();
        final String text = "In a meeting " + System.nanoTime();
        ((EditText) content(message).getChildAt(0)).setText(text);
        content(message).getChildAt(1).performClick();
        // Robolectric passes no result between activities that were built by hand, so the message
        // screen's result code and intent are given to the editor here.
        shadowOf(edit).receiveResult(request.intent, shadowOf(message).getResultCode(),
                shadowOf(message).getResultIntent());
        // Status rows: available, away, busy.
        rows.getChildAt(1).performClick();

        // Each poll drains the collector into this buffer, because a collector returns each packet
        // only once and the wanted event may arrive before the other conditions hold.
        final StringBuilder published = new StringBuilder();
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                for (Packet event = events.pollResult(); event != null; event = events.pollResult()) {
                    published.append(event.toXML());
                }
                Presence seen = roster.getPresenceResource("alice@example.com/android");
                // All five must hold in the same poll: bob's roster shows away with the text, the
                // drawer row shows the text and Away, and some pubsub event carried the text.
                return seen.getMode() == Presence.Mode.away && text.equals(seen.getStatus())
                        && shows(row, R.id.own_message, text) && shows(row, R.id.status_text, "Away")
                        && published.toString().contains(text);
            }
        });
        // The presence from the app's resource carries the userinfo extension with alice's first
        // and last name.
        DefaultPacketExtension info = (DefaultPacketExtension) roster.getPresenceResource("alice@example.com/android")
                .getExtension("x", "urn:xmpp:belrito:userinfo");
        assertEquals("Alice", info.getValue("firstname"));
        assertEquals("Archer", info.getValue("lastname"));
        bob.disconnect();

        // Signed out, nothing of alice's presence is bob's when he signs in next: his other client
        // sees him available without her message, and his drawer shows him so, with his initials.
        signOut();
        // Bob's other client connects before the app signs in as bob and collects only presence
        // from the app's resource, so the first result is the app's initial presence.
        XMPPConnection bobsOther = connect("bob", "bob-xmpp", "other");
        PacketCollector bobs = bobsOther.createPacketCollector(new AndFilter(new PacketTypeFilter(Presence.class),
                new FromMatchesFilter("bob@example.com/android")));
        MainActivity next = Robolectric.buildActivity(MainActivity.class,
                LoginFlowTest.signInAs("bob@example.com", "bob-pass")).setup().get();
        waitFor(() -> ClientCommonApplication.getInstance().isXmppConnected());
        // The first presence the app sends as bob must not reuse alice's away mode or her message.
        Presence sent = (Presence) bobs.nextResult(5000);
        assertNotEquals(Presence.Mode.away, sent.getMode());
        assertNotEquals(text, sent.getStatus());
        final View bobsRow = presenceRow(next);
        // The avatar text is compared with bob's initials as the app renders them, proving the
        // drawer switched to the new account.
        waitFor(() -> shows(bobsRow, R.id.status_text, "Available")
                && "bb".equals(LoginFlowTest.avatarText(bobsRow.findViewById(R.id.avatar))));
        assertFalse(shows(bobsRow, R.id.own_message, text));
        // The client configuration's free text must not keep alice's message either.
        assertNotEquals(text, ClientInfo.getInstance(ClientCommonApplication.getInstance()).getConfig().getFreeText());
        bobsOther.disconnect();
    }

    @Test
    public void statusFromAnotherClientAndVCardPhotoShowInTheDrawer() throws Exception {
        final XMPPConnection other = connect("alice", "alice-xmpp", "other");
        // The vCard photo is 7x7 pixels.
        createNode(other);
        final String before = "Lunch " + System.nanoTime();
        // Published before login, so the app has to read the node when it starts rather than wait
        // for an event.
        publish(other, before);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank bitmap encoded as PNG; only its width is checked later, so its pixels do not
        // matter.
        Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        VCard card = new VCard();
        card.setAvatar(png.toByteArray());
        card.save(other);

        // At login the app reads the node and subscribes to it (Smack's reply shows a subscription
        // without its attributes).
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        final View row = presenceRow(main);
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                Drawable avatar = ((ImageView) row.findViewById(R.id.avatar)).getDrawable();
                // Message, avatar and subscription are checked together; the avatar counts only
                // once it is a bitmap drawable as wide as the vCard photo. Each poll also sends a
                // subscriptions query from the other client.
                return shows(row, R.id.own_message, before) && avatar instanceof BitmapDrawable
                        && ((BitmapDrawable) avatar).getBitmap().getWidth() == 7
                        && pubsub(other, IQ.Type.GET, "<pubsub xmlns='http://jabber.org/protocol/pubsub#owner'>"
                                + "<subscriptions node='" + NODE + "'/></pubsub>").contains("<subscription>");
            }
        });
        final String after = "Back at 3 " + System.nanoTime();
        // Published after the app subscribed, so this change can only reach the drawer as a pubsub
        // event.
        publish(other, after);
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                return shows(row, R.id.own_message, after);
            }
        });
        other.disconnect();
    }
}
