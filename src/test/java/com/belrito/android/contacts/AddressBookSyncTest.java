/*
 * Checks that the contacts tab reflects an address book written to alice's private XML storage by
 * a second session of hers. storeBook writes a timestamp entry and then the book. pubsub sends a
 * raw pubsub IQ from that session and waits up to five seconds for a reply. The test stores one
 * book, creates the notification node, opens the app, then stores a changed book and publishes an
 * item on the node, expecting the rows to follow. The other and bob connections are shared with
 * closeClients, which disconnects both.
 */
package com.belrito.android.contacts;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.login.LoginFlowTest;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;

import java.util.ArrayList;
import java.util.Arrays;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.PrivateDataManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contacts tab shows the address book that another client of alice keeps in private storage. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookSyncTest extends WithXmpp {
    /**
     * The pubsub node the later publish targets; its item carries the new book's timestamp.
     */
    private static final String NODE = "contact-storage-update-alice-example.com";
    /**
     * Contact fragments for the stored book's XML. Only BOB has a jid entry, which is why his row
     * shows a presence subtitle instead of a number.
     */
    private static final String BOB = "<contact id=\"1\"><display_name>Bob Builder</display_name>"
            + "<communication type=\"jid\" default=\"true\">bob@example.com</communication></contact>";
    private static final String CAROL = "<contact id=\"2\"><display_name>Carol</display_name>"
            + "<communication type=\"work_phone\">+15550100</communication></contact>";
    private static final String DAVE = "<contact id=\"3\"><display_name>Dave</display_name>"
            + "<communication type=\"mobile_phone\">+15550111</communication></contact>";

    /**
     * A second session of alice, used to write storage and pubsub as another of her clients would.
     */
    private XMPPConnection other;
    private XMPPConnection bob;

    /**
     * Stores a book as the app's AddressBookUploader does (the timestamp, then the book in the form
     * of AddressbookWriter) with one group "Team" of the given members and one favourite.
     */
    private void storeBook(String stamp, String contacts, String members, String favourite) throws Exception {
        // The timestamp is stored first and then the book, and the book repeats the same stamp in
        // its timestamp attribute.
        PrivateDataManager storage = new PrivateDataManager(other);
        storage.setPrivateData(privateData("timestamp", stamp));
        // The group members and the favourite refer to contacts by their id attributes, so they
        // must match ids present in the contacts passed in.
        storage.setPrivateData(privateData("contact_storage", "<addressbook version=\"1.0\" timestamp=\"" + stamp
                + "\" schema-version=\"3\"><contacts>" + contacts + "</contacts><groups>"
                + "<group id=\"10\" q=\"1\" display_name=\"Team\">" + members + "</group></groups>"
                + "<favourites><favourite id=\"" + favourite + "\" q=\"1\"/></favourites></addressbook>"));
    }

    private void pubsub(String request) {
        final String xml = "<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">" + request + "</pubsub>";
        // An anonymous IQ carries the raw pubsub child element as given.
        IQ iq = new IQ() {
            public String getChildElementXML() {
                return xml;
            }
        };
        iq.setType(IQ.Type.SET);
        iq.setTo("pubsub.example.com");
        // The collector is created before sending, so the reply cannot arrive unseen; it matches
        // on the IQ's packet id.
        PacketCollector replies = other.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        other.sendPacket(iq);
        // The reply is read but not checked, so a conflict error on an existing node does not fail
        // the test.
        replies.nextResult(5000);
        // Cancelling removes the collector from the connection.
        replies.cancel();
    }

    /** Waits until the tab's rows ("title | subtitle") are the expected ones. */
    private static void waitForRows(MainActivity main, final String... expected) throws Exception {
        // The list is looked up once, but its adapter is read on every poll, so an adapter
        // replaced in the meantime is still seen.
        final ListView list = (ListView) main.findViewById(android.R.id.list);
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                ListAdapter rows = list.getAdapter();
                ArrayList<String> shown = new ArrayList<String>();
                for (int i = 0; i < rows.getCount(); i++) {
                    // Each row view is built from the adapter and reduced to "text1 | text2", so
                    // the comparison covers order, titles and subtitles.
                    android.view.View row = rows.getView(i, null, list);
                    shown.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                            + ((TextView) row.findViewById(android.R.id.text2)).getText());
                }
                // Exact list equality: an extra, missing or reordered row keeps the wait going.
                return shown.equals(Arrays.asList(expected));
            }
        });
    }

    @After
    public void closeClients() {
        other.disconnect();
        bob.disconnect();
    }

    @Test
    public void contactsTabShowsTheStoredBookAndItsChanges() throws Exception {
        other = connect("alice", "alice-xmpp", "other");
        bob = connect("bob", "bob-xmpp", "test");
        // Entries from both sides make the subscription mutual. The wait below polls until alice's
        // other session sees the type as both, so bob's presence is there when the tab reads it.
        other.getRoster().createEntry("bob@example.com", "Bob", null);
        bob.getRoster().createEntry("alice@example.com", "Alice", null);
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                RosterEntry entry = other.getRoster().getEntry("bob@example.com");
                return entry != null && entry.getType() == RosterPacket.ItemType.both;
            }
        });
        // First book: Carol is the favourite and the Team group holds contacts 1 and 2.
        storeBook("2024-01-01T10:00:00Z other", BOB + CAROL, "<member id=\"1\"/><member id=\"2\"/>", "2");
        // The other client made the node when it first stored the book (again: conflict).
        pubsub("<create node=\"" + NODE + "\"/>");

        MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        // Clicking the contacts tab shows the list the rows are read from.
        main.findViewById(R.id.id_tab_contact).performClick();
        // Rows come as favourites, then groups listing their members' names, then contacts. Bob, a
        // roster contact, shows his presence; Carol shows her work number.
        waitForRows(main, "Favourites | Carol", "Team | Bob Builder, Carol", "Bob Builder | Available",
                "Carol | +15550100");

        // The second book replaces Carol with Dave, makes Team just Dave and makes Bob the
        // favourite.
        storeBook("2024-01-02T10:00:00Z other", BOB + DAVE, "<member id=\"3\"/>", "1");
        // The test expects the rows to change after this publish of the new stamp on the node.
        pubsub("<publish node=\"" + NODE + "\"><item id=\"contact-storage-date-item-alice-example.com\">"
                + "<last-update>2024-01-02T10:00:00Z other</last-update></item></publish>");
        waitForRows(main, "Favourites | Bob Builder", "Team | Dave", "Bob Builder | Available",
                "Dave | +15550111");
    }
}
