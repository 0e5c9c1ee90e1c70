package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.xmpp.android.database.ChatMessage;

/**
 * Conversation page of the communication panel: the stored messages of the chat whose session id
 * is in the arguments.
 */
public abstract class ChatFragment extends Fragment {

    private boolean inFocus;

    private ArrayAdapter<String> messages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        messages = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(messages);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshMessages();
    }

    public ChatBean getChatBean() {
        Bundle args = getArguments();
        return args == null ? null : ChatManager.getInstance()
                .getChatBySessionId(args.getString("com.belrito.android.common.activity.SEESION_ID_EXTRA"));
    }

    public boolean isInFocus() {
        return inFocus;
    }

    /**
     * A chat that gets the focus is being read, so its messages are marked read.
     */
    public void setInFocus(boolean focus) {
        inFocus = focus;
        ChatBean chat = getChatBean();
        if (focus && chat != null) {
            ChatManager.getInstance().markChatRead(chat.getId());
        }
    }

    public void refreshMessages() {
        ChatBean chat = getChatBean();
        if (messages == null || chat == null) {
            return;
        }
        messages.clear();
        for (ChatMessage message : ChatManager.getInstance().getMessages(chat)) {
            messages.add(message.getMessage());
        }
    }
}
