/*
 * Keeps the per-connection state of a session: a numeric state value, the current chat manager,
 * the list of open chats and a cache of contact cards keyed by user. reset drops the chat manager,
 * chats and cards but leaves the state value as it is.
 */
package com.belrito.xmpp.android.b.session;

import com.belrito.xmpp.android.iq.XmppVCard;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;

/**
 * A class representing the states of an XMPP session.
 */
public final class SessionState
{
    /**
     * Starts at 1000, which isConnected does not count as connected; setState accepts any int.
     */
    private int state = 1000;                              // Connection state
    private ChatManager chatManager;                               // Chat manager
    private ArrayList<Chat> chats = new ArrayList<Chat>(); // List of chats
    private HashMap<String, XmppVCard> contactCards = new HashMap<String, XmppVCard>();

    public SessionState()
    {
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public int getState()
    {
        return this.state;
    }

    public void reset()
    {
        this.chatManager = null;
        // The chat list is replaced, not cleared, so a list obtained earlier from getChats keeps
        // its old chats. The card map is cleared in place, which also empties a map handed in
        // through setContactCards.
        this.chats = new ArrayList<Chat>();
        if (this.contactCards != null)
        {
            this.contactCards.clear();
        }
    }

    // State 3000 marks a connected session
    public boolean isConnected()
    {
        return (state == 3000);
    }

    public void setChatManager(ChatManager chatManager)
    {
        this.chatManager = chatManager;
    }

    public ChatManager getChatManager()
    {
        return this.chatManager;
    }

    public void addChat(Chat newChat)
    {
        // Duplicates are found with contains, that is with Chat equals, so adding the same chat
        // twice keeps one entry.
        if (!this.chats.contains(newChat))
        {
            this.chats.add(newChat);
        }
    }

    public ArrayList<Chat> getChats()
    {
        return this.chats;
    }

    public void setContactCards(HashMap<String, XmppVCard> contactCards)
    {
        this.contactCards = contactCards;
    }

    public XmppVCard getContactCard(String uri)
    {
        // The map is null after setContactCards(null); lookups then return null, and
        // putContactCard creates a new map.
        return (contactCards != null) ? contactCards.get(uri) : null;
    }

    public void putContactCard(String user, XmppVCard xmppCard)
    {
        if (contactCards == null)
        {
            contactCards = new HashMap<String, XmppVCard>();
        }
        contactCards.put(user, xmppCard);
    }
}
