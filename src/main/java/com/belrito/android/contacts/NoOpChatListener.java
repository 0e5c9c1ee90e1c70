/*
 * A stateless SessionListener whose callbacks all do nothing, shared as one instance from
 * getInstance so a SessionListener can be held while no screen is attached.
 */
package com.belrito.android.contacts;

import com.belrito.android.common.callbacks.SessionListener;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;

/**
 * Chat listener that ignores every callback; set while no screen listens.
 */
public final class NoOpChatListener implements SessionListener {

    private static final NoOpChatListener INSTANCE = new NoOpChatListener();

    /**
     * Private so the shared instance is the only one; with no state, it can be used from any
     * thread.
     */
    private NoOpChatListener() {
    }

    public static NoOpChatListener getInstance() {
        return INSTANCE;
    }

    @Override
    public void openChat(ChatBean chatSession) {
    }

    @Override
    public void onSessionUpdated(GroupChatBean chatSession) {
    }

    @Override
    public void leaveRoomOrClose(GroupChatBean chatSession) {
    }

    @Override
    public void closeChat(ChatBean chatSession) {
    }

    @Override
    public void openGroupChatChooser(ChatBean chatSession) {
    }

    @Override
    public void openSingleChatChooser() {
    }

    @Override
    public void onChatViewClosed() {
    }

    @Override
    public void onCommunicationClosed() {
    }
}
