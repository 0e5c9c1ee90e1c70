package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.common.callbacks.SessionListener;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.xmpp.android.database.ChatMessage;
import com.smartucone.android.R;

/**
 * Conversation page of the communication panel: the stored messages of the chat whose session id
 * is in the arguments, a field to write and send a message, and a button that closes the chat.
 */
public abstract class ChatFragment extends Fragment {

    private boolean inFocus;

    private ArrayAdapter<String> messages;

    /** The chat of the arguments, kept once found, so it is still known after it was closed. */
    private ChatBean chat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        messages = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        ((ListView) view.findViewById(R.id.chat_messages)).setAdapter(messages);
        final EditText input = (EditText) view.findViewById(R.id.chat_input);
        input.addTextChangedListener(new TextWatcher() {
            private boolean composing;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The contact is told once when the user starts a message.
                if (!composing && s.length() > 0 && getChatBean() != null) {
                    ChatManager.getInstance().sendComposing(getChatBean());
                }
                composing = s.length() > 0;
            }
        });
        view.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or blank message is not sent.
                String text = input.getText().toString();
                if (text.trim().length() > 0 && getChatBean() != null) {
                    ChatManager.getInstance().sendMessage(getChatBean(), text);
                    input.setText("");
                    refreshMessages();
                }
            }
        });
        view.findViewById(R.id.chat_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof SessionListener && getChatBean() != null) {
                    ((SessionListener) getActivity()).closeChat(getChatBean());
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshMessages();
    }

    public ChatBean getChatBean() {
        Bundle args = getArguments();
        if (chat == null && args != null) {
            chat = ChatManager.getInstance()
                    .getChatBySessionId(args.getString("com.belrito.android.common.activity.SEESION_ID_EXTRA"));
        }
        return chat;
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

    /**
     * Shows the stored messages again; a chat in focus is being read, so they are marked read.
     */
    public void refreshMessages() {
        ChatBean chat = getChatBean();
        if (messages == null || chat == null) {
            return;
        }
        messages.clear();
        for (ChatMessage message : ChatManager.getInstance().getMessages(chat)) {
            messages.add(message.getMessage());
        }
        if (inFocus) {
            ChatManager.getInstance().markChatRead(chat.getId());
        }
    }
}
