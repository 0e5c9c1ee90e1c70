package com.belrito.android.common.chat;

import java.util.Date;

/**
 * One conversation, keyed by its JID: a contact chat (type 1) or a room (type 2). The id is also
 * the session id the screens pass around.
 */
public abstract class ChatBean {

    private final String id;
    private final int type;
    private String displayName;
    private String lastMessageText;
    private Date lastMessageDate;
    private int unreadCount;
    private ConnectionInfo sharingInfo;
    private boolean sharingActive;

    ChatBean(String id, int type, String displayName) {
        this.id = id;
        this.type = type;
        this.displayName = displayName;
    }

    public final String getId() {
        return id;
    }

    /**
     * 1 for a contact chat, 2 for a room.
     */
    public final int getType() {
        return type;
    }

    /**
     * The name given at creation, or the id when there is none.
     */
    public final String getDisplayName() {
        return displayName == null || displayName.length() == 0 ? id : displayName;
    }

    public final String getLastMessageText() {
        return lastMessageText;
    }

    public final Date getLastMessageDate() {
        return lastMessageDate;
    }

    final void setLastMessage(String text, long date) {
        lastMessageText = text;
        lastMessageDate = new Date(date);
    }

    public final synchronized int getUnreadCount() {
        return unreadCount;
    }

    final synchronized void setUnreadCount(int count) {
        unreadCount = count;
    }

    /**
     * Lowers the count by one, never below zero.
     */
    public final synchronized void decrementUnreadCount() {
        if (unreadCount > 0) {
            unreadCount--;
        }
    }

    /**
     * Null until screen sharing is offered in this chat.
     */
    public final ConnectionInfo getSharingInfo() {
        return sharingInfo;
    }

    /**
     * The chat or room reported an active share there.
     */
    public final void setSharingInfo(ConnectionInfo info) {
        sharingInfo = info;
    }

    public final void clearSharingInfo() {
        sharingInfo = null;
        sharingActive = false;
    }

    public final boolean isSharingAvailable() {
        return sharingInfo != null;
    }

    public final boolean isSharingActive() {
        return sharingActive;
    }

    public final void setSharingActive(boolean active) {
        sharingActive = active;
    }

    /**
     * Screen sharing is the only media a chat carries itself; calls are kept by the call registry.
     */
    public final boolean hasActiveMedia() {
        return sharingActive;
    }
}
