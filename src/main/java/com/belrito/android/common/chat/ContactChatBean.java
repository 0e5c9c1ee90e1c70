package com.belrito.android.common.chat;

/**
 * One-to-one chat with a contact; the id is the contact's bare JID.
 */
public final class ContactChatBean extends ChatBean {

    ContactChatBean(String jid, String displayName) {
        super(jid, 1, displayName);
    }
}
