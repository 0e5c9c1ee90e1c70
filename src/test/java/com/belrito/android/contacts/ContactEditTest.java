/*
 * Covers adding an IM contact, editing it from its card and adding a conference contact, checking
 * each result in alice's private storage as read by a second session. otherClient registers the
 * app's address-book parser and then connects. store writes a new timestamp and then a book, and
 * stored reads the book back. addMenu picks a row of the add menu and, through open, turns the
 * intent it started into a running activity. emptyAddressBook runs before the test and disconnect
 * closes the session afterwards.
 */
package com.belrito.android.contacts;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.xmpp.android.extended.AddressBookParser;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ExtendedContactStore;
import com.belrito.xmpp.android.extended.PhoneNumber;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;
import com.welmelin.android.common.dialer.ContactsFragment;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

/** Adding and editing IM and conference contacts from the contacts tab, stored in alice's private storage. */
@RunWith(RobolectricTestRunner.class)
public class ContactEditTest extends WithXmpp {

    /**
     * A second session of alice, set before the test and closed after it.
     */
    private XMPPConnection other;

    /** Another client of alice reads and writes her private storage; it starts empty. */
    @Before
    public void emptyAddressBook() throws Exception {
        other = otherClient();
        store(other, "");
    }

    static XMPPConnection otherClient() throws Exception {
        // Registering the provider before connecting makes getPrivateData return the parsed
        // ExtendedContactStore; the registration is static and stays for later calls.
        PrivateDataManager.addPrivateDataProvider("contact_storage", "bsft-private-storage", new PrivateDataProvider() {
            public PrivateData parsePrivateData(XmlPullParser parser) {
                return AddressBookParser.parseAddressBook(parser);
            }
        });
        return connect("alice", "alice-xmpp", "other");
    }

    @After
    public void disconnect() {
        other.disconnect();
    }

    /** Stores an address book as a client does: a new timestamp, then the book. */
    static void store(XMPPConnection connection, String book) throws Exception {
        PrivateDataManager storage = new PrivateDataManager(connection);
        // A nanoTime stamp is new on each call, so every store gets its own timestamp; it is
        // written before the book.
        storage.setPrivateData(privateData("timestamp", System.nanoTime() + " test"));
        storage.setPrivateData(privateData("contact_storage", book));
    }

    static ExtendedContactStore stored(XMPPConnection connection) {
        try {
            // The cast depends on the provider registered in otherClient.
            return (ExtendedContactStore) new PrivateDataManager(connection).getPrivateData("contact_storage", "bsft-private-storage");
        } catch (XMPPException e) {
            // Rethrowing as AssertionError lets the lambdas passed to waitFor call this.
            throw new AssertionError(e);
        }
    }

    static ListFragment contactsTab(MainActivity main) {
        // Takes the first ContactsFragment among the activity's fragments; get throws if none is
        // attached.
        return (ListFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContactsFragment).findFirst().get();
    }

    /** Signs alice in and waits until her address book was read. */
    static MainActivity openContactsTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        // Waiting for a valid schema means the app has read the book, so the later steps start
        // from the loaded state.
        waitFor(() -> ClientCommonApplication.getInstance().getContactManager().getAddressBook().isSchemaValid());
        return main;
    }

    /** Picks a row of the contacts tab's add menu and opens the screen it starts. */
    static Activity addMenu(MainActivity main, int row) throws ClassNotFoundException {
        // The add item opens an overflow list; idling the looper lets the list attach before it is
        // looked up.
        shadowOf(main).clickMenuItem(R.id.contact_add);
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) main.findViewById(R.id.menuOverflowFragmentContainer).findViewById(android.R.id.list);
        // A null view is enough for performItemClick. In this test, row 0 opens the IM contact
        // form and row 1 the conference form.
        menu.performItemClick(null, row, row);
        // The started intent is taken from the application's queue, and open then builds the
        // activity it names.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return open(next);
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws ClassNotFoundException {
        // The class is loaded from the intent's component name and the same intent is passed in,
        // so its extras reach the new activity.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
    }

    /**
     * Every form row reuses the phone_number_edit id, so the row id picks which field is set.
     */
    private static void type(Activity screen, int row, String text) {
        ((EditText) screen.findViewById(row).findViewById(R.id.phone_number_edit)).setText(text);
    }

    private Contact waitForStored(final String label) throws Exception {
        // A one-element array lets the lambda report the match.
        final Contact[] found = new Contact[1];
        waitFor(() -> {
            // The book is read afresh on each poll; if several contacts share the label, the last
            // one found wins.
            for (Object entry : stored(other).getContacts()) {
                if (label.equals(((Contact) entry).getLabel())) {
                    found[0] = (Contact) entry;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void addAndEditContactsFromTheContactsTab() throws Exception {
        MainActivity main = openContactsTab();

        Activity add = addMenu(main, 0);
        // Submitting an empty form must be refused with a toast asking for contact information.
        add.findViewById(R.id.ok).performClick();
        assertEquals(add.getString(R.string.please_input_contact_information), ShadowToast.getTextOfLatestToast());
        // A chat id without a display name is refused with the invalid-name toast.
        type(add, R.id.chat_id_layout, "bob@example");
        add.findViewById(R.id.ok).performClick();
        assertEquals(add.getString(R.string.invalidcontactname), ShadowToast.getTextOfLatestToast());
        type(add, R.id.display_name_layout, "Bob");
        type(add, R.id.chat_id_layout, "Bob");
        add.findViewById(R.id.ok).performClick();
        Contact bob = waitForStored("Bob");
        // The app writes its own timestamp, which ends in a fixed suffix, unlike the test's
        // nanoTime stamps.
        assertTrue(stored(other).getTimestamp().endsWith("Z SmartUC 1.0"));
        assertEquals("bob@example.com", bob.getJids().get(0));
        // Adding the contact also adds a roster entry, which the other session sees.
        waitFor(() -> other.getRoster().getEntry("bob@example.com") != null);

        // Edit from the contact's card, opened from the contacts tab.
        ListFragment tab = contactsTab(main);
        // Waits until the tab lists the new contact before tapping it.
        waitFor(() -> tab.getListAdapter().getCount() == 1);
        tab.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment card = main.getSupportFragmentManager().findFragmentByTag("CONTACT_DETAIL_FRAGMENT_TAG");
        ((Toolbar) card.getView().findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.edit, 0);
        // The edit intent fired from the card's menu is built into the editor activity.
        Activity editor = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The editor is prefilled from the stored contact.
        assertEquals("Bob", ((EditText) editor.findViewById(R.id.display_name_layout).findViewById(R.id.phone_number_edit)).getText().toString());
        type(editor, R.id.display_name_layout, "Bob Builder");
        type(editor, R.id.home_number_layout, "+15550102002");
        editor.findViewById(R.id.ok).performClick();
        Contact edited = waitForStored("Bob Builder");
        // The same id shows the edit replaced the contact instead of adding another.
        assertEquals(bob.getId(), edited.getId());
        assertEquals("+15550102002", edited.getHomePhones().get(0).getNumber());

        Activity conference = addMenu(main, 1);
        // The conference form hides the chat id row.
        assertEquals(View.GONE, conference.findViewById(R.id.chat_id_layout).getVisibility());
        type(conference, R.id.display_name_layout, "Weekly");
        type(conference, R.id.conference_number_layout, "+15550109999");
        type(conference, R.id.conference_pin1_layout, "1234");
        type(conference, R.id.conference_pin2_layout, "99");
        conference.findViewById(R.id.ok).performClick();
        // The conference entry is stored with type "conference", and its number carries both PINs.
        Contact weekly = waitForStored("Weekly");
        assertEquals("conference", weekly.getType());
        PhoneNumber bridge = weekly.getConfNumbers().get(0);
        assertEquals("+15550109999", bridge.getNumber());
        assertEquals("1234", bridge.getPinOne());
        assertEquals("99", bridge.getPinTwo());
        // The earlier contact is still stored after the conference add, so adding one contact
        // keeps the rest of the book.
        assertNotNull(waitForStored("Bob Builder"));
    }
}
