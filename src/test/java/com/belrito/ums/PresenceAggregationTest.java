package com.belrito.ums;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNoException;

import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.rest.Settings;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;
import com.smartucone.android.stubs.UmsServer;

import java.io.ByteArrayInputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.PrivateData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * With presence aggregation on in UMS (a test seed), bob's show and free text sent to UMS reach
 * alice's contacts tab as his presence, and alice's app sends her own to UMS, which her other
 * client sees as her super-presence.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceAggregationTest extends WithXmpp {

    private static PrivateData stored(String name, String content) {
        return new PrivateData() {
            public String getElementName() {
                return name;
            }

            public String getNamespace() {
                return "bsft-private-storage";
            }

            public String toXML() {
                return "<" + name + " xmlns=\"bsft-private-storage\">" + content + "</" + name + ">";
            }
        };
    }

    @Test
    public void contactsPresenceComesFromUmsAndTheOwnGoesThere() throws Exception {
        String seed = new Scanner(UmsServer.class.getResourceAsStream("/xsi-data.xml"), "UTF-8").useDelimiter("\\A").next()
                .replace("<setting name=\"umsUseSsl\">", "<setting name=\"presenceAggregationEnabled\">true</setting><setting name=\"umsUseSsl\">");
        UmsServer server = null;
        try {
            server = UmsServer.start(UmsServer.DEFAULT_PORT, new ByteArrayInputStream(seed.getBytes(StandardCharsets.UTF_8)));
        } catch (BindException e) {
            assumeNoException("a UMS stand-in without this seed holds the port", e);
        }
        XMPPConnection other = connect("alice", "alice-xmpp", "other");
        XMPPConnection bob = connect("bob", "bob-xmpp", "test");
        try {
            other.getRoster().createEntry("bob@example.com", "Bob", null);
            waitFor(() -> other.getRoster().getEntry("bob@example.com") != null
                    && other.getRoster().getEntry("bob@example.com").getType() != RosterPacket.ItemType.none);
            bob.disconnect();
            String stamp = "2024-03-01T10:00:00Z " + System.nanoTime();
            PrivateDataManager storage = new PrivateDataManager(other);
            storage.setPrivateData(stored("timestamp", stamp));
            storage.setPrivateData(stored("contact_storage", "<addressbook version=\"1.0\" timestamp=\"" + stamp
                    + "\" schema-version=\"3\"><contacts><contact id=\"1\"><display_name>Bob Builder</display_name>"
                    + "<communication type=\"jid\" default=\"true\">bob@example.com</communication></contact>"
                    + "</contacts><groups/><favourites/></addressbook>"));

            // Bob's client sends its show and free text to UMS.
            Settings settings = new Settings();
            settings.setDomain("127.0.0.1:" + UmsServer.DEFAULT_PORT);
            settings.setUserName("bob@example.com");
            settings.setPassword("bob-xmpp");
            UmsManager bobsUms = new UmsManager(settings);
            bobsUms.setShow("test", 1, 0, null);
            bobsUms.setFreeText("test", "In a meeting", null);

            PacketCollector own = other.createPacketCollector(new FromContainsFilter("alice@example.com/superpresence"));
            MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
            main.findViewById(R.id.id_tab_contact).performClick();
            ListView list = (ListView) main.findViewById(android.R.id.list);
            waitFor(() -> list.getAdapter().getCount() == 1 && "In a meeting".equals(((TextView) list.getAdapter()
                    .getView(0, null, list).findViewById(android.R.id.text2)).getText().toString()));

            Presence alice = (Presence) own.nextResult(10000);
            assertTrue(alice.isAvailable());
            bobsUms.deleteShow("test", null);
            bobsUms.release();
        } finally {
            other.disconnect();
            server.stop();
        }
    }
}
