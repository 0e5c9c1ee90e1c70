package com.belrito.xmpp.android.b.session;

import com.belrito.xmpp.android.iq.XmppVCard;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.b_2;
import org.jivesoftware.smack.c_2;

/**
 * A class representing the states of an XMPP session.
 */
public final class SessionState
{
    /**
     * Starts at 1000, and isConnected is true only when the state is exactly 3000.
     */
    private int state = 1000;                              // Connection state
    private c_2 chatManager;                               // Chat manager
    private ArrayList<b_2> chats = new ArrayList<b_2>(); // List of chats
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
        // A new list replaces the old one, so lists returned earlier by getChats keep their
        // entries. The card map is cleared in place instead, which also empties a map handed in
        // through setContactCards.
        this.chats = new ArrayList<b_2>();
        this.contactCards.clear();
    }

    // State 3000 marks a connected session
    public boolean isConnected()
    {
        return (state == 3000);
    }

    public void setChatManager(c_2 chatManager)
    {
        this.chatManager = chatManager;
    }

    public c_2 getChatManager()
    {
        return this.chatManager;
    }

    public void addChat(b_2 newChat)
    {
        // Uses equals for a linear scan, so a chat already in the list is not added twice.
        if (!this.chats.contains(newChat))
        {
            this.chats.add(newChat);
        }
    }

    public ArrayList<b_2> getChats()
    {
        // Returns the live list, so changes made by callers show up in this state.
        return this.chats;
    }

    public void setContactCards(HashMap<String, XmppVCard> contactCards)
    {
        this.contactCards = contactCards;
    }

    public XmppVCard getContactCard(String uri)
    {
        // The map can be null after setContactCards(null). Lookups then return null, and
        // putContactCard creates a fresh map.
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
