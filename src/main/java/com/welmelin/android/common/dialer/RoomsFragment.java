/*
 * Shows the user's own room first and then the hosted rooms. The own room is stored as a bare JID
 * string titled with the my_room text, and each hosted room is titled by its name with its JID as
 * subtitle. Beneath that list sits a second list of participants, built from the own room's group
 * chat buddies, whose adapter is also given the pending guests. refresh rebuilds both lists and is
 * what refreshRooms, refreshPendingGuests and showPendingList call. Selecting the tab also asks
 * XmppManager to refresh the rooms. Tapping a room joins and opens its existing group chat, or
 * else asks XmppManager to join the room.
 */
package com.welmelin.android.common.dialer;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belrito.android.common.callbacks.SessionListener;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.fragments.GuestFragment;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.contacts.ParticipantAdapter;
import com.belrito.android.contacts.RoomParticipant;
import com.belrito.android.contacts.XmppManager;
import com.smartucone.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.HostedRoom;

/**
 * Rooms tab: My Room (its JID) and the project rooms (the MUC service's rooms); a tap joins a
 * room, or shows the chat of a joined one. Below, the pending-guests list: the guests knocking at
 * My Room, to accept or decline, and My Room's participants (ParticipantAdapter). The menu copies
 * the guest link of My Room.
 */
public class RoomsFragment extends EntryListFragment<Object> {

    /**
     * Shared with the guests adapter, so refresh fills it in place and then notifies.
     */
    private final ArrayList<RoomParticipant> participants = new ArrayList<RoomParticipant>();
    private ParticipantAdapter guests;
    private ListView guestList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's list gets zero height and weight 1, so it takes whatever space the guest
        // list, which wraps its content, leaves over.
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(inflater, container, savedInstanceState),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        guests = new ParticipantAdapter(inflater.getContext(), participants);
        guests.setGuests(ChatManager.getInstance().getPendingGuests());
        guestList = new ListView(inflater.getContext());
        // With an id, the framework can save and restore this list's state.
        guestList.setId(R.id.pending_guests);
        guestList.setAdapter(guests);
        layout.addView(guestList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppSettings settings = ClientCommonApplication.getInstance().getSettings();
        // The copy item appears only when guest support is on and a guest client address is set,
        // so onOptionsItemSelected always has an address to build from.
        if (settings.isGuestClientSupportEnabled() && !TextUtils.isEmpty(settings.getGuestClientUri())) {
            inflater.inflate(R.menu.rooms, menu);
        }
    }

    /** The guest link: the guest client's address naming My Room and its owner. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        XmppManager xmpp = ClientCommonApplication.getInstance().getXmppManager();
        String room = xmpp.getMyRoomJid();
        // Other items, a missing own room, or a host activity that cannot copy the link all fall
        // back to the default handling.
        if (item.getItemId() != R.id.copy_guest_link || room == null || !(getActivity() instanceof GuestFragment.Listener)) {
            return super.onOptionsItemSelected(item);
        }
        // The guest client address gets the query ?room=<room JID>&user=<user id>, with both
        // values URL-encoded by the builder.
        String link = Uri.parse(ClientCommonApplication.getInstance().getSettings().getGuestClientUri()).buildUpon()
                .appendQueryParameter("room", room).appendQueryParameter("user", xmpp.getUserId()).build().toString();
        ((GuestFragment.Listener) getActivity()).copyGuestLink(link, xmpp.getUserId(), room, 0);
        return true;
    }

    @Override
    protected List<Object> loadEntries() {
        ArrayList<Object> result = new ArrayList<Object>();
        // The own room goes first as its JID string; getTitle and onEntryClicked tell it apart
        // from HostedRoom entries by its type.
        String myRoom = ClientCommonApplication.getInstance().getXmppManager().getMyRoomJid();
        if (myRoom != null) {
            result.add(myRoom);
        }
        result.addAll(ChatManager.getInstance().getHostedRooms());
        return result;
    }

    @Override
    protected String getTitle(Object entry) {
        if (entry instanceof HostedRoom) {
            return ((HostedRoom) entry).getName();
        }
        // Any entry that is not a HostedRoom is the own room. getString needs the fragment to be
        // attached, so a detached fragment gets no title.
        return isAdded() ? getString(R.string.my_room) : null;
    }

    @Override
    protected String getSubtitle(Object entry) {
        // The own room row has no subtitle.
        return entry instanceof HostedRoom ? ((HostedRoom) entry).getJid() : null;
    }

    @Override
    protected void onEntryClicked(Object entry) {
        // The own room entry is its JID string itself.
        String jid = entry instanceof HostedRoom ? ((HostedRoom) entry).getJid() : (String) entry;
        XmppManager xmpp = ClientCommonApplication.getInstance().getXmppManager();
        if (jid.equals(xmpp.getMyRoomJid())) {
            // Leaving My Room points ChatManager's own-room JID elsewhere (MainActivity).
            ChatManager.getInstance().setMyRoomJid(jid);
        }
        // A known group chat is joined and opened through the host activity; otherwise XmppManager
        // joins the room.
        ChatBean chat = ChatManager.getInstance().getChatBySessionId(jid);
        if (chat instanceof GroupChatBean && getActivity() instanceof SessionListener) {
            ((GroupChatBean) chat).join();
            ((SessionListener) getActivity()).openChat(chat);
        } else {
            xmpp.joinRoom(jid);
        }
    }

    @Override
    public void onTabSelected() {
        super.onTabSelected();
        // The super call has already shown what ChatManager holds now; this asks XmppManager to
        // fetch the rooms again.
        ClientCommonApplication.getInstance().getXmppManager().refreshRooms();
    }

    /** The rooms, and the participants of My Room with the guests before them. */
    @Override
    public void refresh() {
        // Reloads the rooms first, then rebuilds the participants from the own room's buddies.
        super.refresh();
        participants.clear();
        ChatBean myRoom = ChatManager.getInstance().getChatBySessionId(
                ClientCommonApplication.getInstance().getXmppManager().getMyRoomJid());
        // If no group chat is found for the own room, the participant list stays empty.
        if (myRoom instanceof GroupChatBean) {
            for (String jid : ((GroupChatBean) myRoom).getBuddies()) {
                // Each buddy JID is paired with its contact's label.
                participants.add(new RoomParticipant(jid,
                        ClientCommonApplication.getInstance().getContactManager().getContact(jid).getLabel()));
            }
        }
        // guests stays null until onCreateView runs.
        if (guests != null) {
            guests.notifyDataSetChanged();
        }
    }

    public void refreshRooms() {
        refresh();
    }

    public void refreshPendingGuests() {
        refresh();
    }

    /**
     * Shows the pending-guests list from its first guest.
     */
    public void showPendingList() {
        // Rebuilds the lists before scrolling, so the first row exists.
        refresh();
        if (guestList != null) {
            // Selection 0 scrolls the guest list back to its top row.
            guestList.setSelection(0);
        }
    }
}
