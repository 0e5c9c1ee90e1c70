/*
 * Tests multi-user chat between alice in the app and bob, a plain Smack client, in rooms of
 * conference.example.com. signIn seeds alice's address book with Bob through private storage on a
 * separate connection, connects bob and waits for the app to be connected with that one contact.
 * The first test has alice create a room from the group chooser; bob joins from her invitation and
 * they exchange lines. Alice's stream is then taken by another login and bob leaves, after which
 * the room must come back with every line shown once. The second test has bob invite alice to his
 * own room; she declines, then accepts, and after her reconnect the app's join is refused and the
 * page still closes. The chatView, shows and lines helpers read the room page's list and report
 * nothing unless that room's page is the one shown.
 */
package com.belrito.android.common.chat;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrito.android.common.activity.GroupChatChooserActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.fragments.ChatFragment;
import com.belrito.android.common.fragments.ChatHost;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.muc.DefaultParticipantStatusListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Group chats of alice with bob, a second Smack client, in rooms of conference.example.com. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends WithXmpp {

    /**
     * Set in signIn and disconnected after each test.
     */
    private XMPPConnection bob;

    @After
    public void bobLeaves() {
        if (bob != null) {
            bob.disconnect();
        }
    }

    /** Alice's stored address book holds Bob; she signs in, and bob is online. */
    private MainActivity signIn() throws Exception {
        // A second resource of alice's, used only to write private storage before the app signs
        // in.
        XMPPConnection other = connect("alice", "alice-xmpp", "other");
        PrivateDataManager storage = new PrivateDataManager(other);
        storage.setPrivateData(privateData("timestamp", System.nanoTime() + " test"));
        storage.setPrivateData(privateData("contact_storage", "<addressbook version=\"1.0\" timestamp=\"2020-01-01T00:00:00Z test\" schema-version=\"3\"><contacts>"
                + "<contact id=\"1\"><display_name>Bob</display_name><communication type=\"jid\">bob@example.com</communication></contact>"
                + "</contacts></addressbook>"));
        other.disconnect();
        bob = connect("bob", "bob-xmpp", "test");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Exactly one contact: the Bob entry just stored.
        waitFor(() -> app.isXmppConnected() && app.getContactManager().getAddressBook().getContacts().size() == 1);
        return main;
    }

    /** The conversation page the main screen shows, or null. */
    private static ChatFragment chatView(MainActivity main) {
        // Whatever fragment holds the tag is cast to ChatHost.
        ChatHost host = (ChatHost) main.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG");
        return host == null ? null : host.getChatFragment();
    }

    private static boolean shows(MainActivity main, String roomJid, String text) {
        return lines(main, roomJid, text) > 0;
    }

    /** How many lines of the room's page, when it is shown, read the text. */
    private static int lines(MainActivity main, String roomJid, String text) {
        ChatFragment view = chatView(main);
        // Returns 0 unless a page is shown whose chat bean has the room JID as its id, so a
        // different open chat never counts.
        if (view == null || view.getView() == null || view.getChatBean() == null
                || !roomJid.equals(view.getChatBean().getId())) {
            return 0;
        }
        ListAdapter lines = ((ListView) view.getView().findViewById(R.id.chat_messages)).getAdapter();
        int count = 0;
        for (int i = 0; i < lines.getCount(); i++) {
            // Counts items equal to the text, so a line shown twice gives 2.
            count += text.equals(lines.getItem(i)) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void startedWithBobWhoJoinsTalksAndSeesAliceLeave() throws Exception {
        MainActivity main = signIn();
        final List<String> invitedTo = new CopyOnWriteArrayList<String>();
        // Records the room address of every jabber:x:conference invitation bob receives.
        bob.addPacketListener(p -> invitedTo.add(((GroupChatInvitation) p.getExtension("x", "jabber:x:conference"))
                .getRoomAddress()), new PacketExtensionFilter("x", "jabber:x:conference"));

        // The chat tab's new group chat: alice picks Bob.
        shadowOf(main).clickMenuItem(R.id.new_chat_group);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity chooser = Robolectric.buildActivity(GroupChatChooserActivity.class, request).setup().get();
        ((ListView) chooser.findViewById(android.R.id.list)).setItemChecked(0, true);
        shadowOf(chooser).clickMenuItem(android.R.id.button1);
        shadowOf(main).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        waitFor(() -> !invitedTo.isEmpty());
        final String roomJid = invitedTo.get(0);
        // Only the fixed suffix of the room JID is checked.
        assertTrue(roomJid, roomJid.endsWith("-unique-616c696365406578616d706c652e636f6d@conference.example.com"));
        MultiUserChat room = new MultiUserChat(bob, roomJid);
        final List<String> said = new CopyOnWriteArrayList<String>();
        final List<String> left = new CopyOnWriteArrayList<String>();
        // Entries read "from: body", where from is the room JID plus the sender's nickname.
        room.addMessageListener(p -> said.add(p.getFrom() + ": " + ((Message) p).getBody()));
        room.addParticipantStatusListener(new DefaultParticipantStatusListener() {
            @Override
            public void left(String participant) {
                left.add(participant);
            }
        });
        room.join("bob");
        room.sendMessage("Hello Alice");
        waitFor(() -> shows(main, roomJid, "Hello Alice"));

        View page = chatView(main).getView();
        ((EditText) page.findViewById(R.id.chat_input)).setText("Hello Bob");
        page.findViewById(R.id.chat_send).performClick();
        waitFor(() -> said.contains(roomJid + "/alice@example.com: Hello Bob") && shows(main, roomJid, "Hello Bob"));

        // The connection is lost (a login with the app's resource takes its stream) and bob leaves
        // too, so the server drops the room; when the app is back it makes the room again: bob
        // joins it, and lines go both ways, each shown once.
        final String alice = roomJid + "/alice@example.com";
        final ChatManager chats = ChatManager.getInstance();
        // Logging in with the resource "android" takes the app's stream; the wait holds until
        // alice has left the room and the app reports a pending chat.
        XMPPConnection kicker = connect("alice", "alice-xmpp", "android");
        waitFor(() -> left.contains(alice) && !chats.getPendingChats().isEmpty());
        // With alice gone as well, bob's leaving empties the room.
        room.leave();
        kicker.disconnect();
        // No pending chat left means the app has rejoined the room.
        waitFor(() -> chats.getPendingChats().isEmpty());
        room.join("bob");
        // Reopens the room's page through its session id, the room JID.
        main.openChat(chats.getChatBySessionId(roomJid));
        waitFor(() -> shows(main, roomJid, "Hello Bob"));
        page = chatView(main).getView();
        ((EditText) page.findViewById(R.id.chat_input)).setText("Back again");
        page.findViewById(R.id.chat_send).performClick();
        room.sendMessage("Welcome back");
        waitFor(() -> said.contains(alice + ": Back again") && shows(main, roomJid, "Back again")
                && shows(main, roomJid, "Welcome back"));
        // Each line exactly once, so the rejoin has added no duplicates.
        for (String line : new String[] {"Hello Alice", "Hello Bob", "Back again", "Welcome back"}) {
            assertEquals(line, 1, lines(main, roomJid, line));
        }

        shadowOf(main).clickMenuItem(R.id.group_chat_leave);
        // Two leaves by alice: one when her stream was taken and one from this menu item.
        waitFor(() -> left.size() == 2);
    }

    /** Bob invites alice to his room as the app does (jabber:x:conference); she answers in the dialog. */
    private static void inviteAndAnswer(XMPPConnection bob, MultiUserChat room, MainActivity main, int button) throws Exception {
        // The dialog shown before, so the wait can spot the invitation's new dialog.
        final Dialog before = ShadowDialog.getLatestDialog();
        // A message without a type, carrying only the invitation extension.
        Message invitation = new Message("alice@example.com");
        invitation.addExtension(new GroupChatInvitation(room.getRoom()));
        bob.sendPacket(invitation);
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<View>();
        // A room of bob's that is not his My Room: the group chat wording.
        dialog.findViewsWithText(found, main.getString(R.string.group_chat_title), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
        found.clear();
        dialog.findViewsWithText(found, main.getString(button), View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text is the chosen button's label.
        found.get(0).performClick();
    }

    @Test
    public void invitationFromBobIsDeclinedThenAcceptedAndRefusedJoinsAreTold() throws Exception {
        MainActivity main = signIn();
        // A room name new on every run.
        final String roomJid = "bobs-" + System.nanoTime() + "@conference.example.com";
        MultiUserChat room = new MultiUserChat(bob, roomJid);
        final List<String> declined = new CopyOnWriteArrayList<String>();
        final List<String> joined = new CopyOnWriteArrayList<String>();
        room.addInvitationRejectionListener((invitee, reason) -> declined.add(invitee));
        room.addParticipantStatusListener(new DefaultParticipantStatusListener() {
            @Override
            public void joined(String participant) {
                joined.add(participant);
            }
        });
        // Created as the app creates rooms (XmppSession.createRoom): join, then the default form.
        room.join("bob");
        // Submitting an empty submit form accepts the room's default configuration.
        room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));

        inviteAndAnswer(bob, room, main, R.string.group_chat_decline);
        // The decline comes from alice's full JID with the app's resource.
        waitFor(() -> declined.contains("alice@example.com/android"));
        inviteAndAnswer(bob, room, main, R.string.accept);
        // Alice's room chat listens from when it is opened; bob speaks after that.
        waitFor(() -> joined.contains(roomJid + "/alice@example.com") && chatView(main) != null
                && chatView(main).getChatBean() != null && roomJid.equals(chatView(main).getChatBean().getId()));
        room.sendMessage("Welcome");
        waitFor(() -> shows(main, roomJid, "Welcome"));

        // Alice's connection is lost, bob leaves, so the server drops the room, and he is back
        // first: the room is new and locked, so the app's join is refused and alice is told; the
        // room's page is then left without error and closes.
        final ChatManager chats = ChatManager.getInstance();
        XMPPConnection kicker = connect("alice", "alice-xmpp", "android");
        // The app has noted the room as pending before bob leaves.
        waitFor(() -> !chats.getPendingChats().isEmpty());
        room.leave();
        room.join("bob");
        // The app reconnects only after bob has rejoined.
        kicker.disconnect();
        // The refused join shows this message as a toast.
        waitFor(() -> main.getString(R.string.group_chat_join_general_error).equals(ShadowToast.getTextOfLatestToast()));
        main.openChat(chats.getChatBySessionId(roomJid));
        waitFor(() -> chatView(main) != null && chatView(main).getView() != null);
        shadowOf(main).clickMenuItem(R.id.group_chat_leave);
        // Leaving removes the room's page from the main screen.
        waitFor(() -> chatView(main) == null);
    }
}
