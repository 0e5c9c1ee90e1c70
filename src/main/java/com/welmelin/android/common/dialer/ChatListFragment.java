package com.welmelin.android.common.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.belrito.android.common.callbacks.SessionListener;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.smartucone.android.R;

import java.util.List;

/**
 * Chat tab: the open conversations with their unread counts; a tap opens the conversation, the
 * menu starts a new one (MainActivity handles the item).
 */
public class ChatListFragment extends EntryListFragment<ChatBean> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /** The new-chat items; MainActivity handles them. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chats, menu);
    }

    @Override
    protected List<ChatBean> loadEntries() {
        return ChatManager.getInstance().getChats();
    }

    @Override
    protected String getTitle(ChatBean chat) {
        return chat.getUnreadCount() > 0 ? chat.getDisplayName() + " (" + chat.getUnreadCount() + ")"
                : chat.getDisplayName();
    }

    @Override
    protected String getSubtitle(ChatBean chat) {
        return chat.getLastMessageText();
    }

    @Override
    protected void onEntryClicked(ChatBean chat) {
        if (getActivity() instanceof SessionListener) {
            ((SessionListener) getActivity()).openChat(chat);
        }
    }

    public void onGroupChatLeft() {
        refresh();
    }

    /** The chat list can change on any thread (ContactRemovalTask closes chats in the background). */
    public void reloadChats() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    public void updateChat(ChatBean chat) {
        if (!replaceEntry(chat)) {
            refresh();
        }
    }
}
