/*
 * Exercises the contact detail card for one address-book contact. openBobsCard first seeds the
 * server: bob's vCard with a SIP URI and a Base64-encoded own room, alice's private storage with a
 * one-contact book and its timestamp, and a roster entry. It then signs alice in, waits until the
 * contacts tab lists exactly one row, taps it and keeps the card's view in the card field. The
 * first test checks the fields, the licence-gated controls, presence across devices and the
 * subscribe action; the second drives favourite, mail, chat, edit and remove. disconnectClients
 * closes the connections opened here, skipping any that are still null.
 */
package com.belrito.android.contacts;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.common.login.LoginFlowTest;
import com.belrito.xmpp.android.extended.ExtendedContactStore;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;
import com.welmelin.android.common.dialer.ContactsFragment;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The contact card of an address book contact, opened from the contacts tab: bob is in alice's
 * address book (private storage) and roster, and has a vCard on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactCardTest extends WithXmpp {
    /**
     * The bare JID used for the roster, the book's jid entry and presence lookups.
     */
    private static final String BOB = "bob@example.com";

    /**
     * bob's own session; it saves his vCard and later collects the presences sent to him.
     */
    private XMPPConnection bob;
    /**
     * A second session of alice, used to write and read her private storage and roster outside the
     * app.
     */
    private XMPPConnection aliceOther;
    private MainActivity main;
    /**
     * Root view of the detail fragment, read by text, select and the assertions.
     */
    private View card;

    /** Seeds bob's vCard, alice's address book and roster, signs alice in and taps bob. */
    private void openBobsCard() throws Exception {
        bob = connect("bob", "bob-xmpp", "test");
        VCard vCard = new VCard();
        vCard.setFirstName("Bob");
        vCard.setField("SIPURI", "sip:bob@example.com");
        // The room JID is stored Base64-encoded in a custom vCard field; the test later expects
        // the card to offer joining that room.
        vCard.setField("OWNROOMID", Base64.encodeBytes("bobroom@conference.example.com".getBytes()));
        vCard.save(bob);

        aliceOther = connect("alice", "alice-xmpp", "other");
        // The same millisecond timestamp goes inside the book and into the separate timestamp
        // entry, so the two agree.
        String timestamp = String.valueOf(System.currentTimeMillis());
        // Here the book is written before its timestamp entry.
        storePrivate("<contact_storage xmlns='bsft-private-storage'><addressbook timestamp='" + timestamp
                + "'><contacts><contact id='1'><display_name>Bob Builder</display_name>"
                + "<email>bob@mail.example.com</email><communication type='jid'>" + BOB + "</communication>"
                + "<communication type='work_phone'>5550100</communication></contact></contacts>"
                + "<favourites/></addressbook></contact_storage>");
        storePrivate("<timestamp xmlns='bsft-private-storage'>" + timestamp + "</timestamp>");
        // bob's client accepts the subscription by itself (Smack's accept_all).
        aliceOther.getRoster().createEntry(BOB, "Bob", null);

        main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        // A one-element array lets the anonymous Condition record the fragment it finds.
        final ContactsFragment[] tab = new ContactsFragment[1];
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof ContactsFragment) {
                        tab[0] = (ContactsFragment) fragment;
                    }
                }
                // Waiting for exactly one row means the book was read and its single contact
                // listed before the tap.
                return tab[0] != null && tab[0].getListView().getCount() == 1;
            }
        });
        ListView list = tab[0].getListView();
        // Clicking the first child at position 0 opens that contact's card. Idling the main looper
        // lets the fragment transaction commit so that the tag lookup finds it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        card = main.getSupportFragmentManager().findFragmentByTag("CONTACT_DETAIL_FRAGMENT_TAG").getView();
    }

    @After
    public void disconnectClients() {
        // Closes both sessions in turn; either may still be null if openBobsCard stopped early.
        for (XMPPConnection connection : new XMPPConnection[] {bob, aliceOther}) {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void storePrivate(final String xml) throws Exception {
        // A raw jabber:iq:private set, so the XML is stored exactly as written.
        IQ set = new IQ() {
            public String getChildElementXML() {
                return "<query xmlns='jabber:iq:private'>" + xml + "</query>";
            }
        };
        set.setType(IQ.Type.SET);
        // The collector is made before sending and matches on the packet id, so the reply cannot
        // be missed.
        PacketCollector collector = aliceOther.createPacketCollector(new PacketIDFilter(set.getPacketID()));
        aliceOther.sendPacket(set);
        // Waits for Smack's configured reply timeout. Requiring a RESULT makes a rejected store
        // fail the test here rather than later.
        IQ reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        assertEquals(IQ.Type.RESULT, reply.getType());
    }

    /** The address book in alice's private storage, read by the app's parser. */
    private ExtendedContactStore storedAddressBook() {
        try {
            // The cast relies on a provider for contact_storage being registered with
            // PrivateDataManager.
            return (ExtendedContactStore) new PrivateDataManager(aliceOther)
                    .getPrivateData("contact_storage", "bsft-private-storage");
        } catch (Exception e) {
            // Rethrowing as AssertionError lets waitFor conditions call this without handling
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    private String text(int parent, int id) {
        // The child id is looked up within the given row layout because several rows reuse the
        // phone_number_text id.
        return ((TextView) card.findViewById(parent).findViewById(id)).getText().toString();
    }

    private static void click(View view) {
        view.performClick();
        // Idling after the click runs posted work, such as fragment changes, before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog's buttons have the ids BUTTON_*, which findViewById does not look up (-1 is NO_ID). */
    private static View withId(View view, int id) {
        // Depth-first search that returns the first Button with the id; for a view that is not a
        // ViewGroup, the loop ends at once.
        if (view instanceof Button && view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withId(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Fires the toolbar menu item by its id, which also reaches an item the menu hides.
     */
    private void select(int menuItem) {
        ((Toolbar) card.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(menuItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads presences until one of the wanted type arrives. Each read waits up to five seconds,
     * and a timeout gives null, which ends the loop and returns false.
     */
    private static boolean receives(PacketCollector collector, Presence.Type type) {
        Presence presence;
        do {
            presence = (Presence) collector.nextResult(5000);
        } while (presence != null && presence.getType() != type);
        return presence != null;
    }

    @Test
    public void cardShowsTheContactAndItsVCardAndSubscribes() throws Exception {
        openBobsCard();
        assertEquals("Bob Builder", ((TextView) card.findViewById(R.id.name_view)).getText().toString());
        assertEquals("5550100", text(R.id.work_layout, R.id.phone_number_text));
        assertEquals(BOB, text(R.id.chat_layout, R.id.phone_number_text));
        assertEquals("bob@mail.example.com", text(R.id.user_directory_info_layout, R.id.phone_number_text));
        // The default avatar's badge shows the initials.
        assertEquals("bb", LoginFlowTest.avatarText(card.findViewById(R.id.avatar)));
        // Calls are licensed; the stand-in provisions no licence, so no call is offered.
        assertFalse(LicenseManager.getInstance().isCallingAllowed());
        // With calling refused, the call label is removed from layout and the work row's call
        // button is kept in place but hidden.
        assertEquals(View.GONE, card.findViewById(R.id.callLabel).getVisibility());
        assertEquals(View.INVISIBLE,
                card.findViewById(R.id.work_layout).findViewById(R.id.voice_call_button).getVisibility());
        // The own room of bob's vCard offers joining it.
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                return card.findViewById(R.id.roomLabel).getVisibility() == View.VISIBLE;
            }
        });
        // The room label appears only after the vCard has been fetched, hence the wait before its
        // text is checked.
        assertEquals(main.getString(R.string.join_room), ((TextView) card.findViewById(R.id.roomLabel)).getText());

        // bob is also on a second device, which goes: he is still online on the first.
        final XmppContact shown = ClientCommonApplication.getInstance().getContactManager().getXmppContact(BOB);
        // The roster comes from the app's own session, so presence is seen as the app sees it.
        final Roster roster = ClientInfo.getInstance(ClientCommonApplication.getInstance()).getSessionManager()
                .getConnection().getRoster();
        // The wait records the state shown for bob's first session; the assertion after the phone
        // session leaves expects the same value.
        waitFor(() -> shown.getXmppPresenceState() == 0);
        // A second resource for bob; its coming and going must not change the state computed for
        // the contact.
        XMPPConnection phone = connect("bob", "bob-xmpp", "phone");
        waitFor(() -> roster.getPresenceResource(BOB + "/phone").isAvailable());
        phone.disconnect();
        waitFor(() -> !roster.getPresenceResource(BOB + "/phone").isAvailable());
        assertEquals(0, shown.getXmppPresenceState());

        // Subscribing is licensed too: the item is hidden, and its handler is driven directly.
        assertFalse(LicenseManager.getInstance().isSubscriptionAllowed());
        // The item is hidden in the menu, yet select still drives its handler.
        assertFalse(((Toolbar) card.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.subscribe).isVisible());
        // The collector on bob's side is created before the first select, so no presence is
        // missed.
        PacketCollector atBob = bob.createPacketCollector(new PacketTypeFilter(Presence.class));
        // Right after opening the card, the first select leads bob to receive an unsubscribe.
        select(R.id.subscribe);
        assertTrue(receives(atBob, Presence.Type.unsubscribe));
        // After the unsubscribe, the app's contact must report that it needs a subscription before
        // the second select, which then sends subscribe.
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                XmppContact contact = ClientCommonApplication.getInstance().getContactManager().getXmppContact(BOB);
                return contact != null && contact.needsSubscription();
            }
        });
        select(R.id.subscribe);
        assertTrue(receives(atBob, Presence.Type.subscribe));
    }

    @Test
    public void cardActionsChatMailFavouriteEditAndRemove() throws Exception {
        openBobsCard();
        // Tapping the favourite action switches the label at once; the stored flag follows
        // asynchronously, hence the wait on the stored book.
        click(card.findViewById(R.id.favorite_layout).findViewById(R.id.action_button));
        assertEquals(main.getString(R.string.remove_from_favorites), text(R.id.favorite_layout, R.id.action_text_view));
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                return storedAddressBook().getContact(1).isFavourite();
            }
        });

        // The first child of the directory row is the mail entry; it starts a SENDTO intent with a
        // mailto URI for the address.
        click(((ViewGroup) card.findViewById(R.id.user_directory_info_layout)).getChildAt(0));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("bob@mail.example.com", mail.getData().getSchemeSpecificPart());

        // Chat makes bob's bare JID the current chat.
        click(card.findViewById(R.id.chatLabel));
        assertEquals(BOB, ChatManager.getInstance().getCurrentChat().getId());

        // Edit starts the editor with the edit action and the book's contact id, 1.
        select(R.id.edit);
        Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContactAddActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("action_edit_contact", edit.getStringExtra("extra_action"));
        assertEquals(1, edit.getIntExtra("extra_contact_id", 0));

        // Remove asks for confirmation; withId finds the positive button, which findViewById
        // cannot reach.
        select(R.id.remove);
        click(withId(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DialogInterface.BUTTON_POSITIVE));
        // Removing must drop bob from the roster and from the stored book, and close the card.
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                return aliceOther.getRoster().getEntry(BOB) == null && storedAddressBook().getContact(1) == null
                        && main.getSupportFragmentManager().findFragmentByTag("CONTACT_DETAIL_FRAGMENT_TAG") == null;
            }
        });
    }
}
