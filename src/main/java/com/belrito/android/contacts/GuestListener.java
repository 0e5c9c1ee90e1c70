package com.belrito.android.contacts;

/**
 * Listener interface for guest changes
 */
public interface GuestListener {

    /**
     * Refreshes the pending guests.
     */
    void onRoomsRefreshed();

    /**
     * Refreshes the rooms.
     */
    void refreshRooms();

}
