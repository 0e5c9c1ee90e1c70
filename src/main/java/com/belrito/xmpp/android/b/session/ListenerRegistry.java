package com.belrito.xmpp.android.b.session;

import com.belrito.xmpp.android.iq.SessionListener;
import com.belrito.xmpp.android.iq.StringEventListener;

import java.util.ArrayList;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.ConnectionListener;

/**
 * A class representing a registry of listeners for the XMPP session.
 */
public final class ListenerRegistry
{
    private ArrayList<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();   // Connection listeners
    private ArrayList<RosterListener> rosterListeners = new ArrayList<RosterListener>();      // Roster listeners
    private ArrayList<SessionListener> chatListeners = new ArrayList<SessionListener>();         // Chat listeners
    private ArrayList<StringEventListener> otherListeners = new ArrayList<StringEventListener>();       // Other event listeners

    public ListenerRegistry()
    {
    }

    /**
     * Defines the listener for XMPP connection related events.
     * @param connectionListener XMPP connection listener
     */
    public void addConnectionListener(ConnectionListener connectionListener)
    {
        // No duplicate check here, unlike roster listeners. Adding the same listener twice
        // registers it twice.
        connectionListeners.add(connectionListener);
    }

    public ArrayList<ConnectionListener> getConnectionListeners()
    {
        // Returns the live list, not a copy.
        return connectionListeners;
    }

    /**
     * Defines the listener for roster related events.
     * @param rosterListener XMPP roster listener
     */
    public void addRosterListener(RosterListener rosterListener)
    {
        // Roster listeners are kept unique, so removeRosterListener removes the one entry.
        if (!rosterListeners.contains(rosterListener))
        {
            rosterListeners.add(rosterListener);
        }
    }

    /**
     * Removes a listener for roster related events.
     * @param rosterListener XMPP roster listener
     */
    public void removeRosterListener(RosterListener rosterListener)
    {
        rosterListeners.remove(rosterListener);
    }

    public ArrayList<RosterListener> getRosterListeners()
    {
        return rosterListeners;
    }

    public void addChatListener(SessionListener chatListener)
    {
        // Chat listeners allow duplicates.
        chatListeners.add(chatListener);
    }

    public ArrayList<SessionListener> getChatListeners()
    {
        return chatListeners;
    }

    public void addOtherListener(StringEventListener otherListener)
    {
        // Other listeners allow duplicates too.
        otherListeners.add(otherListener);
    }

    public ArrayList<StringEventListener> getOtherListeners()
    {
        return otherListeners;
    }
}
