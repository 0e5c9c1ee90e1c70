/*
 * Adds the group_chat menu to the ChatFragment page. Its leave item asks the host activity, as a
 * SessionListener, to leave or close the room of the current chat bean.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.belrito.android.common.callbacks.SessionListener;
import com.belrito.android.common.chat.GroupChatBean;
import com.smartucone.android.R;

/**
 * Conversation page of a room: the chat page, whose messages go to the room, and the leave action.
 */
public final class GroupChatFragment extends ChatFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the menu callbacks below to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.group_chat, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Default handling applies unless the item is leave, the host is a SessionListener and a
        // chat bean exists. The cast that follows requires the bean to be a GroupChatBean.
        if (item.getItemId() != R.id.group_chat_leave || !(getActivity() instanceof SessionListener)
                || getChatBean() == null) {
            return super.onOptionsItemSelected(item);
        }
        ((SessionListener) getActivity()).leaveRoomOrClose((GroupChatBean) getChatBean());
        return true;
    }
}
