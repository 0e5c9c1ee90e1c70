package com.belrito.android.common.callbacks;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.xmpp.android.database.ChatMessage;

/**
 * A listener for two different accessor type objects of the same type.
 */
public interface PairListener {

    /**
     * Receives a chat session together with a message in one call.
     */
    void onPair(ChatBean chatSession, ChatMessage message);
}
