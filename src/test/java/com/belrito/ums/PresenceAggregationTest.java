package com.belrito.ums;

import static com.belrito.android.common.login.LoginFlowTest.signInAs;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.rest.Settings;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;
import com.smartucone.android.stubs.UmsServer;

import java.net.BindException;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.PrivateDataManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * UMS reports presence aggregation for bob (seed): alice's show and free text sent to UMS reach
 * bob's contacts tab as her presence, and bob's app sends his own to UMS, which his other client
 * sees as his super-presence.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceAggregationTest extends WithXmpp {

    @Test
    public void contactsPresenceComesFromUmsAndTheOwnGoesThere() throws Exception {
        // Starts null so the finally block stops only a server this test started.
        UmsServer server = null;
        try {
            server = UmsServer.start(UmsServer.DEFAULT_PORT);
        } catch (BindException e) {
            // .ci/run's stand-in, with the same seed.
        }
        XMPPConnection other = connect("bob", "bob-xmpp", "other");
        XMPPConnection alice = connect("alice", "alice-xmpp", "test");
        try {
            // Adding alice to the roster of bob's other client, then waiting until the entry's
            // type is no longer none, means the subscription is in place before bob's app loads
            // the roster.
            other.getRoster().createEntry("alice@example.com", "Alice", null);
            waitFor(() -> other.getRoster().getEntry("alice@example.com") != null
                    && other.getRoster().getEntry("alice@example.com").getType() != RosterPacket.ItemType.none);
            // Alice's XMPP client leaves before her show and free text are set, so the text in her
            // row is taken to come from UMS and not from an XMPP presence of hers.
            alice.disconnect();
            // The same stamp goes into the timestamp entry and the address book's timestamp
            // attribute; nanoTime makes it differ from whatever earlier runs stored.
            String stamp = "2024-03-01T10:00:00Z " + System.nanoTime();
            PrivateDataManager storage = new PrivateDataManager(other);
            storage.setPrivateData(privateData("timestamp", stamp));
            // The address book holds exactly one contact, alice, which is why the contacts list
            // must end up with one row.
            storage.setPrivateData(privateData("contact_storage", "<addressbook version=\"1.0\" timestamp=\"" + stamp
                    + "\" schema-version=\"3\"><contacts><contact id=\"1\"><display_name>Alice Archer</display_name>"
                    + "<communication type=\"jid\" default=\"true\">alice@example.com</communication></contact>"
                    + "</contacts><groups/><favourites/></addressbook>"));

            // Alice's client sends its show and free text to UMS.
            Settings settings = new Settings();
            // Alice's UMS session uses her XMPP password against the default port, where bob's app
            // also expects UMS.
            settings.setDomain("127.0.0.1:" + UmsServer.DEFAULT_PORT);
            settings.setUserName("alice@example.com");
            settings.setPassword("alice-xmpp");
            UmsManager alicesUms = new UmsManager(settings);
            // Both calls pass null as the callback, so no answer is awaited; the waitFor on bob's
            // list is what shows they took effect.
            alicesUms.setShow("test", 1, 0, null);
            alicesUms.setFreeText("test", "In a meeting", null);

            // The collector is set up before bob's app signs in so the super-presence it sends
            // cannot arrive before anyone listens.
            PacketCollector own = other.createPacketCollector(new FromContainsFilter("bob@example.com/superpresence"));
            MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAs("bob@example.com", "bob-pass"))
                    .setup().get();
            main.findViewById(R.id.id_tab_contact).performClick();
            ListView list = (ListView) main.findViewById(android.R.id.list);
            // getView builds the first row afresh on each poll, so the text read reflects the
            // adapter's current data.
            waitFor(() -> list.getAdapter().getCount() == 1 && "In a meeting".equals(((TextView) list.getAdapter()
                    .getView(0, null, list).findViewById(android.R.id.text2)).getText().toString()));

            // Waits up to 10 seconds for bob's own presence as his other client sees it from the
            // superpresence resource.
            Presence bob = (Presence) own.nextResult(10000);
            assertTrue(bob.isAvailable());
            // Deletes alice's show so her presence at UMS does not carry over into later tests;
            // this runs only when the assertions above pass.
            alicesUms.deleteShow("test", null);
            alicesUms.release();
        } finally {
            other.disconnect();
            if (server != null) {
                server.stop();
            }
        }
    }
}
