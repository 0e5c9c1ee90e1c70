package com.belrito.android.contacts;

import com.belrito.android.common.chat.ChatBean;

/**
 * Listener interface for guest changes
 */
public interface GuestListener {

    /**
     * Removed the guest.
     * 
     * @param chatBean
     *            ChatBean
     */
    void onGuestRemoved(ChatBean chatBean);

    /**
     * Refreshes participant listView.
     */
    void onGuestRefresh();

}
