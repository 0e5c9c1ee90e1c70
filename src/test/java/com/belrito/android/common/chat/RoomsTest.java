/*
 * Robolectric tests that drive MainActivity's rooms tab against an XMPP server, with a second
 * Smack connection in `bob` acting as the other party. The first test clears the user's own-room
 * vCard entry and has `bob` create a public project room. It then signs in, waits for both rooms
 * to be listed, checks the created room's server properties, and exercises joining, participant
 * listing, leaving and rejoining. The second test starts an XsiServer, sends custom IQ knocks from
 * `bob` to the user's full JID, answers them through the pending-guests row buttons and checks the
 * copied guest link. Every wait goes through LoginFlowTest.waitFor, which idles the main looper
 * between polls.
 */
package com.belrito.android.common.chat;

import static com.belrito.android.common.login.LoginFlowTest.avatarText;
import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.signInAt;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.util.Base64;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.fragments.ChatFragment;
import com.belrito.android.common.fragments.ChatHost;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;
import com.smartucone.android.stubs.XsiServer;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rooms tab of alice: My Room, project rooms, and guests (bob's client plays the guest). */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest extends WithXmpp {

    private XMPPConnection bob;

    @After
    public void bobLeaves() {
        // The null check covers a test that fails before it connects.
        if (bob != null) {
            bob.disconnect();
        }
    }

    private static TabLayout.Tab roomsTab(MainActivity main) {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        // The rooms tab is taken to be the last tab; LoginFlowTest asserts "rooms" at index 3 of
        // 4.
        return tabs.getTabAt(tabs.getTabCount() - 1);
    }

    /**
     * Scans the adapter in order and returns the first match, or -1 when there is none. HostedRoom
     * entries are compared by their JID; any other entry is compared with equals, so a plain
     * String room JID also matches.
     */
    private static int indexOf(ListView list, String jid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object entry = list.getAdapter().getItem(i);
            if (jid.equals(entry instanceof HostedRoom ? ((HostedRoom) entry).getJid() : entry)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns false whenever the host fragment, its chat fragment or the chat bean is missing, so
     * waitFor can poll it safely before any chat has opened.
     */
    private static boolean showsChat(MainActivity main, String jid) {
        ChatHost host = (ChatHost) main.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG");
        ChatFragment view = host == null ? null : host.getChatFragment();
        return view != null && view.getChatBean() != null && jid.equals(view.getChatBean().getId());
    }

    @Test
    public void myRoomIsCreatedOnFirstUseAndListedWithProjectRoomsThatOpen() throws Exception {
        // Alice has no own room yet (an earlier one is gone); bob holds a project room (a public one).
        XMPPConnection other = connect("alice", "alice-xmpp", "other");
        // The vCard is loaded over a separate resource; its OWNROOMID field holds the room JID in
        // Base64 (decoded with flags 0).
        VCard card = new VCard();
        card.load(other);
        try {
            // This fails when there is no earlier room or the field is absent; the empty catch
            // ignores that, so the test starts without an own room either way.
            new MultiUserChat(other, new String(Base64.decode(card.getField("OWNROOMID"), 0))).destroy("", null);
        } catch (Exception none) {
        }
        // Clearing and saving the field makes the app create a fresh room after sign-in.
        card.setField("OWNROOMID", null);
        card.save(other);
        other.disconnect();
        bob = connect("bob", "bob-xmpp", "test");
        // The nanoTime suffix gives each run a new room, so rooms left by earlier runs cannot
        // collide with it.
        final String project = "project-" + System.nanoTime() + "@conference.example.com";
        MultiUserChat room = new MultiUserChat(bob, project);
        room.join("bob");
        Form form = room.getConfigurationForm().createAnswerForm();
        // A public room shows up in the hosted-room listing, which is how the app finds it.
        form.setAnswer("muc#roomconfig_publicroom", true);
        room.sendConfigurationForm(form);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        roomsTab(main).select();
        // Runs the work posted by the tab selection before the list is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The rooms list is reached as the android list inside the same parent as the
        // pending-guests list.
        final ListView list = ((View) main.findViewById(R.id.pending_guests).getParent()).findViewById(android.R.id.list);
        final String myRoom[] = new String[1];
        // The lambda stores item 0 in the one-element array as a side effect, so the value
        // survives the wait. It holds only once the project room sits after index 0, where My Room
        // is expected.
        waitFor(() -> indexOf(list, project) > 0 && (myRoom[0] = (String) list.getAdapter().getItem(0)) != null);
        assertTrue(myRoom[0], myRoom[0].endsWith("-myroom-616c696365406578616d706c652e636f6d@conference.example.com"));
        // Kept on the server, non-anonymous, not public, and named in alice's vCard.
        RoomInfo info = MultiUserChat.getRoomInfo(bob, myRoom[0]);
        assertTrue(info.isPersistent() && info.isNonanonymous());
        // The room counts as not public because it is absent from every hosted room on the
        // conference service.
        for (HostedRoom hosted : MultiUserChat.getHostedRooms(bob, "conference.example.com")) {
            assertTrue(hosted.getJid(), !hosted.getJid().equals(myRoom[0]));
        }
        VCard aliceCard = new VCard();
        aliceCard.load(bob, "alice@example.com");
        // Read through `bob`'s connection, the user's vCard must name the same room once decoded.
        assertEquals(myRoom[0], new String(Base64.decode(aliceCard.getField("OWNROOMID"), 0)));

        // Opening My Room joins it; opened again, its chat shows.
        list.performItemClick(null, 0, 0);
        waitFor(() -> ChatManager.getInstance().isMyRoomJoined());
        // Smack instances of the room that the app dropped are finalized here, as on a busy device.
        System.gc();
        System.runFinalization();
        // A participant of My Room is listed, when the rooms tab opens again, with its initials.
        new MultiUserChat(bob, myRoom[0]).join("bob");
        final ListView people = (ListView) main.findViewById(R.id.pending_guests);
        // One buddy in the app's group chat bean means the app has seen `bob` join.
        waitFor(() -> ((GroupChatBean) ChatManager.getInstance().getChatBySessionId(myRoom[0])).getBuddies().size() == 1);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).select();
        roomsTab(main).select();
        waitFor(() -> people.getAdapter().getCount() == 1);
        View person = people.getAdapter().getView(0, null, people);
        assertEquals("bob@example.com", ((TextView) person.findViewById(R.id.contactname)).getText().toString());
        // avatarText returns the first text drawn by the default avatar, which here is the initial
        // "b".
        assertEquals("b", avatarText(person.findViewById(R.id.avatar)));
        list.performItemClick(null, 0, 0);
        waitFor(() -> showsChat(main, myRoom[0]));
        // A project room is joined and its chat shown at once.
        list.performItemClick(null, indexOf(list, project), 0);
        waitFor(() -> showsChat(main, project));
        // Left and joined again, the room's lines are shown once: the join asks for no more history
        // than the session's own join (the configured size).
        room.sendMessage("Before");
        // lines counts exact matches, so 1 means the message appears once.
        waitFor(() -> lines(main, "Before") == 1);
        shadowOf(main).clickMenuItem(R.id.group_chat_leave);
        // Waits until the app's room reports itself no longer joined before it is clicked again.
        waitFor(() -> !((GroupChatBean) ChatManager.getInstance().getChatBySessionId(project)).getRoom().getChat().isJoined());
        list.performItemClick(null, indexOf(list, project), 0);
        waitFor(() -> showsChat(main, project));
        room.sendMessage("After");
        waitFor(() -> lines(main, "After") == 1);
        // Still one "Before" after the rejoin: history replayed on the join did not add a second
        // copy.
        assertEquals(1, lines(main, "Before"));
    }

    /** How many lines of the chat page read the text. */
    private static int lines(MainActivity main, String text) {
        // Throws if no chat host exists; callers use it only after showsChat has held.
        ChatFragment view = ((ChatHost) main.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG")).getChatFragment();
        ListAdapter lines = ((ListView) view.getView().findViewById(R.id.chat_messages)).getAdapter();
        int count = 0;
        for (int i = 0; i < lines.getCount(); i++) {
            count += text.equals(lines.getItem(i)) ? 1 : 0;
        }
        return count;
    }

    /** The guest client's knock at alice's full JID. */
    private PacketCollector knock(String aliceJid, String myRoom) {
        // Anonymous IQ with a fixed child element carrying the guest's name, the room and a
        // timeout of 120.
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<query xmlns='urn:xmpp:belrito:guestclient:query'><firstname>Gina</firstname>"
                        + "<lastname>Guest</lastname><mucroom>" + myRoom + "</mucroom><timeout>120</timeout></query>";
            }
        };
        iq.setTo(aliceJid);
        // The collector is created before sending, so a reply matched by packet ID cannot arrive
        // unseen.
        PacketCollector reply = bob.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        bob.sendPacket(iq);
        return reply;
    }

    private static View badge(MainActivity main) {
        // The badge lives in the rooms tab's custom view.
        return roomsTab(main).getCustomView().findViewById(R.id.tab_badge);
    }

    /** Waits for the pending-guests list to show the guest and answers with the row's button. */
    private static void answer(MainActivity main, int button) throws Exception {
        // A visible badge reading "1" means exactly one guest is pending, so row 0 is that guest.
        waitFor(() -> badge(main).getVisibility() == View.VISIBLE && "1".equals(((TextView) badge(main)).getText().toString()));
        ListView guests = (ListView) main.findViewById(R.id.pending_guests);
        // A null convertView inflates a new row, and its buttons are clicked directly.
        View row = guests.getAdapter().getView(0, null, guests);
        assertEquals("Gina Guest", ((TextView) row.findViewById(R.id.contactname)).getText().toString());
        row.findViewById(button).performClick();
        // The badge hides once the knock is answered, so the next knock starts from a count of
        // zero.
        waitFor(() -> badge(main).getVisibility() != View.VISIBLE);
    }

    @Test
    public void guestKnocksIsAcceptedThenDeclinedAndTheGuestLinkIsCopied() throws Exception {
        // This seed gives alice the guest client's address.
        XsiServer xsi = XsiServer.start(0);
        try {
            bob = connect("bob", "bob-xmpp", "guest");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                    signInAt("http://127.0.0.1:" + xsi.getPort(), "alice@example.com", "alice-pass")).setup();
            final MainActivity main = controller.get();
            final ClientCommonApplication app = ClientCommonApplication.getInstance();
            // The room JID is set asynchronously after sign-in; the knock needs it.
            waitFor(() -> app.getXmppManager().getMyRoomJid() != null);
            String myRoom = app.getXmppManager().getMyRoomJid();
            // The full JID, resource included, is used so the IQ reaches this client.
            String alice = ClientInfo.getInstance(app).getSessionManager().getConnection().getUser();

            PacketCollector reply = knock(alice, myRoom);
            // Delivers the pending-list action to the running activity.
            controller.newIntent(new Intent("view_pending_list"));
            answer(main, R.id.guest_accept);
            // nextResult returns null after 5000 ms without a reply, and the cast then fails the
            // test with an exception.
            assertEquals(IQ.Type.RESULT, ((IQ) reply.nextResult(5000)).getType());

            reply = knock(alice, myRoom);
            answer(main, R.id.guest_decline);
            IQ declined = (IQ) reply.nextResult(5000);
            assertEquals(IQ.Type.ERROR, declined.getType());
            // Declining answers the knock with an error whose condition is not-authorized.
            assertEquals("not-authorized", declined.getError().getCondition());

            shadowOf(main).clickMenuItem(R.id.copy_guest_link);
            final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            final String link = "http://127.0.0.1:8090/guest?room=" + myRoom.replace("@", "%40") + "&user=alice%40example.com";
            waitFor(() -> clipboard.getText() != null && link.equals(clipboard.getText().toString()));
        } finally {
            // Runs even when an assertion fails, so the server's port is freed.
            xsi.stop();
        }
    }
}
