package com.belrito.android.common.callbacks;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.xmpp.android.iq.Room;

/**
 * allows for different implementions to register chat beans
 */

public interface ObserverRegistry {

    /**
     * Registers the given chat bean with whichever implementation receives it.
     */
    void updateChatInTab(ChatBean chatBean);

    void reloadChatTab();

    void refreshChatAndRooms();

    void onRoomChanged(Room room);
}
