package com.belrito.android.common.callbacks;

/**
 * String listener which can handle error.
 */
public interface ErrorTextListener {

    /**
     * Fires when joining a group chat failed.
     *
     * @param isRestricted true when the room is private
     */
    void onGroupChatJoinFailed(boolean isRestricted);
}
