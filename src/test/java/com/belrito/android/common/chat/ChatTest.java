/*
 * Tests one-to-one chat between alice in the app and bob, a plain Smack client whose incoming
 * messages are collected in bobGot. The first test seeds alice's address book through private
 * storage on another connection, opens a chat with bob from the chooser, and checks the chat-state
 * extensions, the reply and the stored history after signing out and in. The second test has bob
 * write to alice while the chat tab is shown. It checks the chat list row and the tab badge, that
 * opening the chat reads it, and that closing it removes the chat. Lists are checked by rendering
 * each adapter row and polling until the rows match.
 */
package com.belrito.android.common.chat;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.SingleChatChooserActivity;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;
import com.welmelin.android.common.dialer.ChatListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.PrivateDataManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** One-to-one chat with bob (a second Smack client) and the chat tab, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends WithXmpp {
    /**
     * Namespace of the chat-state extensions ("composing", "active") that alice's messages carry.
     */
    private static final String CHATSTATES = "http://jabber.org/protocol/chatstates";

    private XMPPConnection bob;
    /**
     * Filled from Smack's listener thread and read from the test thread, hence a concurrent list.
     */
    private final List<Message> bobGot = new CopyOnWriteArrayList<Message>();

    @After
    public void disconnectBob() {
        // Only the first test and connectBob callers assign bob, so it may still be null here.
        if (bob != null) {
            bob.disconnect();
        }
    }

    private ActivityController<MainActivity> signIn() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup();
        // The returned screen is only used once the XMPP session is up.
        waitFor(() -> ClientCommonApplication.getInstance().isXmppConnected());
        return main;
    }

    private void connectBob() throws Exception {
        bob = connect("bob", "bob-xmpp", "test");
        // The filter passes only Message packets, so the cast holds; messages are kept in arrival
        // order.
        bob.addPacketListener(packet -> bobGot.add((Message) packet), new PacketTypeFilter(Message.class));
    }

    private void bobSends(String to, String body) {
        Message message = new Message(to, Message.Type.chat);
        message.setBody(body);
        bob.sendPacket(message);
    }

    /** The rows of a list as shown, "title | subtitle" when a row has two lines. */
    private static void waitForRows(final ListView list, final String... expected) throws Exception {
        waitFor(() -> {
            ListAdapter rows = list.getAdapter();
            ArrayList<String> shown = new ArrayList<String>();
            for (int i = 0; i < rows.getCount(); i++) {
                View row = rows.getView(i, null, list);
                TextView second = (TextView) row.findViewById(android.R.id.text2);
                shown.add(((TextView) row.findViewById(android.R.id.text1)).getText()
                        + (second == null ? "" : " | " + second.getText()));
            }
            return shown.equals(Arrays.asList(expected));
        });
    }

    /** New chat menu, the chooser's first (only) buddy, and its result back in the main screen. */
    private static void chooseBob(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.new_chat_single);
        // The chooser is built from the exact intent the menu started, and its result is fed back
        // with that same intent as the request.
        ShadowActivity.IntentForResult choose = shadowOf(main).getNextStartedActivityForResult();
        Activity chooser = Robolectric.buildActivity(SingleChatChooserActivity.class, choose.intent).setup().get();
        // The buddy list is taken as the first child of the chooser's content view; the assertion
        // requires exactly one entry.
        ListView buddies = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, buddies.getCount());
        buddies.performItemClick(null, 0, 0);
        shadowOf(main).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    @Test
    public void chatFromTheChooserIsSentRepliedKeptAndThereAfterSigningInAgain() throws Exception {
        // Alice's address book, stored by another client of hers, has Bob: the chooser lists him.
        XMPPConnection other = connect("alice", "alice-xmpp", "other");
        PrivateDataManager storage = new PrivateDataManager(other);
        // A fresh value per run, written both as the timestamp entry and as the address book's
        // timestamp attribute.
        String stamp = System.nanoTime() + " test";
        storage.setPrivateData(privateData("timestamp", stamp));
        storage.setPrivateData(privateData("contact_storage", "<addressbook version=\"1.0\" timestamp=\"" + stamp
                + "\" schema-version=\"3\"><contacts><contact id=\"1\"><display_name>Bob</display_name>"
                + "<communication type=\"jid\">bob@example.com</communication></contact></contacts></addressbook>"));
        // The storage connection closes before alice signs in under her own resource.
        other.disconnect();

        ActivityController<MainActivity> controller = signIn();
        MainActivity main = controller.get();
        // The chooser is opened only once bob is in the address book it lists.
        waitFor(() -> ClientCommonApplication.getInstance().getContactManager().getAddressBook()
                .findContactsByJid("bob@example.com") != null);
        connectBob();
        chooseBob(main);
        waitFor(() -> main.findViewById(R.id.chat_send) != null);

        // An empty message is not sent; typing tells bob, the message carries the active state.
        EditText input = (EditText) main.findViewById(R.id.chat_input);
        // The first click has empty input; since bob ends up with exactly two messages, this click
        // sends nothing.
        main.findViewById(R.id.chat_send).performClick();
        input.setText("Hi Bob");
        main.findViewById(R.id.chat_send).performClick();
        // The two are a composing notice, caused by the typing, and then the message itself.
        waitFor(() -> bobGot.size() == 2);
        assertNotNull(bobGot.get(0).getExtension("composing", CHATSTATES));
        assertEquals("Hi Bob", bobGot.get(1).getBody());
        assertNotNull(bobGot.get(1).getExtension("active", CHATSTATES));
        // The reply goes to the from address of alice's message, as bob received it.
        bobSends(bobGot.get(1).getFrom(), "Hi Alice");
        waitForRows((ListView) main.findViewById(R.id.chat_messages), "Hi Bob", "Hi Alice");

        // Signed out and in again, a new main screen: the chat with bob shows the stored messages.
        controller.pause().stop().destroy();
        signOut();
        // Empties the queue of screens the sign-out started.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens the sign-out started
        }
        MainActivity again = signIn().get();
        waitFor(() -> ClientCommonApplication.getInstance().getContactManager().getAddressBook()
                .findContactsByJid("bob@example.com") != null);
        chooseBob(again);
        waitFor(() -> again.findViewById(R.id.chat_messages) != null);
        waitForRows((ListView) again.findViewById(R.id.chat_messages), "Hi Bob", "Hi Alice");
        // Still two: reopening the chat and loading its history sends bob nothing.
        assertEquals(2, bobGot.size());
    }

    @Test
    public void chatTabListsUnreadChatsAndBadgeOpeningReadsAndClosingRemoves() throws Exception {
        MainActivity main = signIn().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        // Tab index 2 is the one whose list holds ChatListFragment rows and whose badge is checked
        // below.
        tabs.getTabAt(2).select();
        connectBob();
        bobSends("alice@example.com", "one");
        bobSends("alice@example.com", "two");

        // The list comes from the first ChatListFragment among the activity's fragments.
        ListView chats = ((ListFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChatListFragment).findFirst().get()).getListView();
        // One row for bob: the unread count in brackets and the last message as subtitle.
        waitForRows(chats, "bob@example.com (2) | two");
        TextView badge = (TextView) tabs.getTabAt(2).getCustomView().findViewById(R.id.tab_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge reads 1 for one unread chat, though it holds two messages.
        assertEquals("1", badge.getText().toString());

        chats.performItemClick(null, 0, 0);
        waitFor(() -> main.findViewById(R.id.chat_messages) != null);
        waitForRows((ListView) main.findViewById(R.id.chat_messages), "one", "two");
        assertEquals(main.getColor(R.color.ContentBackground),
                ((ColorDrawable) ((View) main.findViewById(R.id.chat_close).getParent()).getBackground()).getColor());
        waitFor(() -> badge.getVisibility() == View.INVISIBLE);
        // Once read, the count suffix drops from the row while the chat stays listed.
        waitForRows(chats, "bob@example.com | two");

        main.findViewById(R.id.chat_close).performClick();
        waitForRows(chats);
        // Closing removes the chat from ChatManager as well as from the list.
        assertEquals(0, ChatManager.getInstance().getChats().size());
    }
}
