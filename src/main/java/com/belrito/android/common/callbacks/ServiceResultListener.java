package com.belrito.android.common.callbacks;

import com.belrito.android.common.chat.ChatBean;

/**
 * Listens for a resultant action from service.
 */
public interface ServiceResultListener {

    /**
     * If screen sharing info arrived for a chat.
     *
     * @param chatBean chat
     */
    void onXsiError(ChatBean chatBean);

    /**
     * If people are to be added to a chat.
     *
     * @param chatBean chat
     */
    void onXmppAction(ChatBean chatBean);

}
