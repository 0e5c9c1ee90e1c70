/*
 * Tests for the My Room call bridge credentials, using a second XMPP connection for the same
 * account as the other client. iq sends a raw IQ and waits for its reply, store writes the bridge
 * values into private XML storage through that connection, and bridge reads the app's current
 * copy. The first test seeds the storage, subscribes the other client to the update node, checks
 * that the app loads and shows the values, and edits them. It then checks the publish event and
 * the stored XML, and checks that a change announced by the other client is read back in. The
 * second test dials a directory entry's room from its contact card.
 */
package com.welmelin.android.common.ui.setting;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static com.belrito.android.common.login.MainScreenTest.clickDrawerRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridge;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.PrivateDataManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The My Room call bridge credentials from the call settings, kept in sync with alice's other client. */
@RunWith(RobolectricTestRunner.class)
public class MyRoomCallBridgeTest extends WithXmpp {

    /**
     * The pubsub node both clients use for update announcements; the first test subscribes to it
     * and publishes to it.
     */
    private static final String NODE = "my-room-call-bridge-update-alice-example.com";

    /** Sends an IQ; the reply's XML, or "" without one. */
    private static String iq(XMPPConnection connection, String to, IQ.Type type, final String xml) {
        // An anonymous IQ whose child element is exactly the XML passed in.
        IQ iq = new IQ() {
            public String getChildElementXML() {
                return xml;
            }
        };
        iq.setType(type);
        iq.setTo(to);
        // The collector is made before sending so a fast reply is not missed, and it is filtered
        // by packet ID so it only takes this IQ's reply.
        PacketCollector replies = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        connection.sendPacket(iq);
        // Waits up to 5000 ms and gets null if no reply arrives.
        IQ reply = (IQ) replies.nextResult(5000);
        // Cancelling stops the collector from gathering further packets.
        replies.cancel();
        return reply == null ? "" : reply.toXML();
    }

    /** What the other client stores, as the app's publish thread does. */
    private static void store(XMPPConnection other, String values) {
        // An IQ set to the account's bare address writes private storage, under the
        // jabber:iq:private query.
        iq(other, "alice@example.com", IQ.Type.SET, "<query xmlns='jabber:iq:private'><my-room-call-bridge"
                + " xmlns='bsft-private-storage'>" + values + "</my-room-call-bridge></query>");
    }

    private static String values(String dial, String confId, String moderatorPin, String securityPin) {
        // The parameters come as dial, confId, moderatorPin, securityPin, but the elements are
        // written as dial, moderatorPin, confId, securityPin.
        return "<dial>" + dial + "</dial><moderatorPin>" + moderatorPin + "</moderatorPin><confId>" + confId
                + "</confId><securityPin>" + securityPin + "</securityPin>";
    }

    private static MyRoomCallBridge bridge() {
        // Can be null before the app has loaded the bridge, which is why the wait below checks for
        // null first.
        return ClientInfo.getInstance(RuntimeEnvironment.getApplication()).getMyRoomCallBridge();
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Drawer, call settings, the My Room row: the credentials screen. */
    private static MyRoomCallBridgeCredentialsActivity openCredentials(MainActivity main) {
        // Drawer row 4 opens call settings, as in the call settings tests.
        Activity settings = Robolectric.buildActivity(CallSettingsActivity.class, clickDrawerRow(main, 4)).setup().get();
        ListView rows = (ListView) settings.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            ArrayList<View> found = new ArrayList<View>();
            // A row matches when any of its views contains the My Room string.
            rows.getAdapter().getView(i, null, rows).findViewsWithText(found, settings.getString(R.string.my_room),
                    View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                rows.performItemClick(null, i, i);
                // The intent the row click started is used to build the credentials screen.
                Intent next = shadowOf(settings).getNextStartedActivity();
                return Robolectric.buildActivity(MyRoomCallBridgeCredentialsActivity.class, next).setup().get();
            }
        }
        throw new AssertionError("no My Room row");
    }

    @Test
    public void credentialsAreShownSavedForTheOtherClientAndItsChangeIsSyncedIn() throws Exception {
        XMPPConnection other = connect("alice", "alice-xmpp", "other");
        // Seeded before the app signs in, so the app's first read finds these values.
        store(other, values("5550100", "77", "1111", "2222"));
        // Made before the app publishes, so the announcement is caught.
        PacketCollector events = other.createPacketCollector(
                new PacketExtensionFilter("event", "http://jabber.org/protocol/pubsub#event"));
        // Subscribes the other client's full address, whose resource "other" is the one connect
        // was given.
        iq(other, "pubsub.example.com", IQ.Type.SET, "<pubsub xmlns='http://jabber.org/protocol/pubsub'><subscribe node='"
                + NODE + "' jid='alice@example.com/other'/></pubsub>");

        MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        // Waits for both the bridge object and its loaded dial number.
        waitFor(() -> bridge() != null && "5550100".equals(bridge().getDialNumber()));
        MyRoomCallBridgeCredentialsActivity credentials = openCredentials(main);
        assertEquals("5550100", text(credentials, R.id.callbridge_dial_number));
        assertEquals("1111", text(credentials, R.id.callbridge_moderator_pin));
        assertEquals("2222", text(credentials, R.id.callbridge_security_pin));

        // Edited and left: stored in private storage, then announced on the node.
        ((EditText) credentials.findViewById(R.id.callbridge_dial_number)).setText("5550199");
        ((EditText) credentials.findViewById(R.id.callbridge_security_pin)).setText("3333");
        credentials.onBackPressed();
        // Back saves the edits and finishes the screen.
        assertTrue(credentials.isFinishing());
        // Waits up to 10 s for an event that names the node.
        assertTrue(events.nextResult(10000).toXML().contains(NODE));
        // Reads the app's write through the other client's connection.
        String stored = new PrivateDataManager(other).getPrivateData("my-room-call-bridge", "bsft-private-storage").toXML();
        // The stored XML is the failure message, so a failure shows what was actually stored.
        assertTrue(stored, stored.contains("<dial>5550199</dial>") && stored.contains("<securityPin>3333</securityPin>"));

        // The other client changes the bridge and announces it: the app reads it in.
        store(other, values("5550222", "78", "4444", "5555"));
        // The published item carries an empty element, so the new values can only reach the app
        // through its own read of private storage.
        iq(other, "pubsub.example.com", IQ.Type.SET, "<pubsub xmlns='http://jabber.org/protocol/pubsub'><publish node='"
                + NODE + "'><item id='" + NODE + "'><my-room-call-bridge/></item></publish></pubsub>");
        waitFor(() -> "5550222".equals(bridge().getDialNumber()));
        // Reopened, so the fields show the values that were just synced in.
        credentials = openCredentials(main);
        assertEquals("78", text(credentials, R.id.callbridge_conf_id));
        assertEquals("4444", text(credentials, R.id.callbridge_moderator_pin));
        other.disconnect();
    }

    @Test
    public void callRoomOnTheCardOfADirectoryEntryDialsItsBridgeAndRoom() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        // The directory search (a later job) hands its result to the main screen like this.
        main.showDirectoryEntry(ClientCommonApplication.getInstance().getXsiClient().lookupContactByBridgeId("bridge-1"));
        // Idling lets the contact detail fragment attach before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final View room = main.getSupportFragmentManager().findFragmentByTag("CONTACT_DETAIL_FRAGMENT_TAG").getView()
                .findViewById(R.id.my_room_call_layout);
        // The card shows the bridge number and the room joined by ';'.
        waitFor(() -> "+15550102000;room-1".equals(
                ((TextView) room.findViewById(R.id.phone_number_text)).getText().toString()));
        // Calls are licensed and the stand-in provisions no licence, so the button stays hidden:
        // its handler is driven directly.
        room.findViewById(R.id.voice_call_button).performClick();
        Call call = CallController.getInstance().getCurrentCall();
        // The call is ended before the assertion, so it does not stay active if the check fails.
        CallController.getInstance().endCall(call.getId());
        // The dialled address is a SIP URI with the room passed as a roomid parameter.
        assertEquals("sip:+15550102000;roomid=room-1", call.getDisplayNumber());
    }
}
