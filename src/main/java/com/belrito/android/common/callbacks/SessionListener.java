package com.belrito.android.common.callbacks;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;

/**
 * Chat session callbacks: update and end carry group sessions, the others any chat bean.
 */
public interface SessionListener {

    void onSessionStarted(ChatBean chatSession);

    void onSessionUpdated(GroupChatBean chatSession);

    void onSessionEnded(GroupChatBean chatSession);

    void onSessionFailed(ChatBean chatSession);

    void onSessionCancelled(ChatBean chatSession);

    void onSessionReset();
}
