package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrito.android.common.callbacks.SessionListener;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.log.Logger;
import com.smartucone.android.R;

/**
 * Conversation page of a room: the messages, a line to write to the room, and the leave action.
 */
public final class GroupChatFragment extends ChatFragment {

    private static final String TAG = Logger.getClassTag(GroupChatFragment.class);

    private EditText message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_chat_fragment, container, false);
        ((ViewGroup) view.findViewById(R.id.chat_layout)).addView(super.onCreateView(inflater, container, savedInstanceState));
        message = (EditText) view.findViewById(R.id.group_chat_message);
        view.findViewById(R.id.group_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        return view;
    }

    /**
     * Says the written line in the room; the room sends it back, and so it is stored and shown.
     */
    private void send() {
        GroupChatBean chat = (GroupChatBean) getChatBean();
        String text = message.getText().toString().trim();
        if (chat == null || text.length() == 0 || chat.getRoom().getChat() == null) {
            return;
        }
        try {
            chat.getRoom().getChat().sendMessage(text);
            message.setText("");
        } catch (Exception e) {
            Logger.logException(TAG, "send to " + chat.getId(), e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.group_chat, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.group_chat_leave || !(getActivity() instanceof SessionListener)
                || getChatBean() == null) {
            return super.onOptionsItemSelected(item);
        }
        ((SessionListener) getActivity()).leaveRoomOrClose((GroupChatBean) getChatBean());
        return true;
    }
}
