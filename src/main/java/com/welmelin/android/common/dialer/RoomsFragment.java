package com.welmelin.android.common.dialer;

import com.belrito.android.common.callbacks.SessionListener;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.xmpp.android.iq.GuestQueryIq;
import com.smartucone.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rooms tab: the group chat rooms, then the guests waiting to enter My Room. A tap on a room opens
 * it.
 */
public class RoomsFragment extends EntryListFragment<Object> {

    @Override
    protected List<Object> loadEntries() {
        ArrayList<Object> result = new ArrayList<Object>();
        ChatManager chats = ChatManager.getInstance();
        for (ChatBean chat : chats.getChats()) {
            if (chat instanceof GroupChatBean) {
                result.add(chat);
            }
        }
        result.addAll(chats.getPendingGuests());
        return result;
    }

    @Override
    protected String getTitle(Object entry) {
        return entry instanceof GroupChatBean ? ((GroupChatBean) entry).getDisplayName()
                : ((GuestQueryIq) entry).getDisplayName();
    }

    @Override
    protected String getSubtitle(Object entry) {
        return entry instanceof GuestQueryIq && isAdded() ? getString(R.string.accessibility_guest_request) : null;
    }

    @Override
    protected void onEntryClicked(Object entry) {
        if (entry instanceof GroupChatBean && getActivity() instanceof SessionListener) {
            ((SessionListener) getActivity()).openChat((GroupChatBean) entry);
        }
    }

    public void refreshRooms() {
        refresh();
    }

    public void refreshPendingGuests() {
        refresh();
    }

    /**
     * Scrolls to the first waiting guest.
     */
    public void showPendingList() {
        refresh();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i) instanceof GuestQueryIq && getView() != null) {
                getListView().setSelection(i);
                return;
            }
        }
    }
}
