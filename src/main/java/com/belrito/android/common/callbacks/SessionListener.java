package com.belrito.android.common.callbacks;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;

/**
 * Chat session callbacks: update and leave carry group sessions, the others any chat bean.
 */
public interface SessionListener {

    void openChat(ChatBean chatSession);

    void onSessionUpdated(GroupChatBean chatSession);

    void leaveRoomOrClose(GroupChatBean chatSession);

    void closeChat(ChatBean chatSession);

    void openGroupChatChooser(ChatBean chatSession);

    void openSingleChatChooser();

    void onChatViewClosed();

    void onCommunicationClosed();
}
