/*
 * Keeps the roster contacts of the chat session in a map by JID and answers lookups by JID, room
 * or address book entry, falling back to temporary contacts for unknown JIDs. refreshContacts
 * rebuilds the map from the Smack roster when the connection is authenticated, registers a roster
 * watcher on its first such call, and fetches missing vCards on a background thread. Roster and
 * presence changes come back through that watcher; single-contact changes go to ResultListeners,
 * whole-list changes and resets to LifecycleListeners. The address book itself lives in ClientInfo
 * and is only read or replaced here.
 */
package com.belrito.android.contacts;

import android.text.TextUtils;

import com.belrito.android.common.callbacks.LifecycleListener;
import com.belrito.android.common.callbacks.ResultListener;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.ExtendedContactStore;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.belrito.xmpp.android.iq.XmppVCard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The contacts the UI shows: roster contacts (XmppContact by JID) and the address book kept in
 * private storage. Empty while chat is off or not connected.
 */
public class ContactFactory {

    /**
     * Written by refreshContacts and removeBuddy and read from the card loader thread and roster
     * callbacks, so it is a concurrent map.
     */
    private final Map<String, XmppContact> rosterContacts = new ConcurrentHashMap<String, XmppContact>();
    private final CopyOnWriteArrayList<ResultListener> resultListeners = new CopyOnWriteArrayList<ResultListener>();
    private final CopyOnWriteArrayList<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<LifecycleListener>();
    /**
     * Guarded by synchronized(this) in refreshContacts, so the watcher is registered once per
     * factory even if two refreshes race.
     */
    private boolean rosterListenerAdded;

    public ContactFactory() {
    }

    public static XmppContact createXmppContact(String jid) {
        XmppContact contact = new XmppContact();
        contact.setUri(jid);
        return contact;
    }

    public static XmppContact createXmppContact(Contact contact) {
        return fromExtendedContact(contact);
    }

    /** A chat contact for an address book entry: its first JID and its label. */
    public static XmppContact fromExtendedContact(ExtendedContact contact) {
        ArrayList<String> jids = contact.getJids();
        // An entry without JIDs yields a contact with a null URI that still carries the label.
        XmppContact result = createXmppContact(jids == null || jids.isEmpty() ? null : jids.get(0));
        result.setName(contact.getLabel());
        return result;
    }

    public static Contact toExtendedContact(XmppContact contact, String jid) {
        Contact result = new Contact();
        result.addJid(jid);
        result.setFirstName(contact.getLabel());
        return result;
    }

    private static ClientInfo clientInfo() {
        return ClientInfo.getInstance(ClientCommonApplication.getInstance());
    }

    public ExtendedContactStore getAddressBook() {
        return clientInfo().getAddressBook();
    }

    public ExtendedContactStore getContactDirectory() {
        return getAddressBook();
    }

    public ContactFactory getContactStore() {
        return this;
    }

    public Contact findContact(int id) {
        return getAddressBook().getContact(id);
    }

    public XmppContact getXmppContact(String jid) {
        // Lookups use the bare address, so a full JID with a resource finds the same contact; a
        // null JID gives null without touching the map.
        return jid == null ? null : rosterContacts.get(StringUtils.parseBareAddress(jid));
    }

    public XmppContact findXmppContact(String jid) {
        return getXmppContact(jid);
    }

    /** The roster contact, or a temporary one for an unknown JID. */
    public XmppContact getContact(String jid) {
        XmppContact contact = getXmppContact(jid);
        // An unknown JID yields a fresh contact flagged temporary and not stored, so each call for
        // it returns a new object; a null JID returns null.
        if (contact == null && jid != null) {
            contact = createXmppContact(StringUtils.parseBareAddress(jid));
            contact.setTemporary(true);
        }
        return contact;
    }

    /** The roster contact whose My Room this room is, else null. */
    public XmppContact getRoomContact(String roomJid) {
        // Linear scan over all roster contacts; a null roomJid never matches.
        for (XmppContact contact : rosterContacts.values()) {
            if (roomJid != null && roomJid.equals(contact.getMyRoomId())) {
                return contact;
            }
        }
        return null;
    }

    /** The address book entry with this JID, else the roster contact, else null. */
    public Object findContactByJid(String jid) {
        // Address book entries win over the roster; with several entries for the JID only the
        // first is returned.
        ArrayList<Contact> contacts = getAddressBook().findContactsByJid(jid);
        if (contacts != null && !contacts.isEmpty()) {
            return contacts.get(0);
        }
        return getXmppContact(jid);
    }

    /** The chat contact of a buddy's JID (what MainActivity passes): address book entry, else roster contact. */
    public XmppContact getContactByNumber(String number) {
        Object contact = findContactByJid(number);
        // An address book hit is turned into a chat contact with its first JID and label; a roster
        // hit is returned as is and no hit gives null.
        return contact instanceof Contact ? fromExtendedContact((Contact) contact) : (XmppContact) contact;
    }

    public Object findBuddyByNumber(String number) {
        return getAddressBook().getContactByNumber(number);
    }

    public void removeBuddy(String jid) {
        clientInfo().getSessionManager().removeUser(jid);
        // Removed from the map right away, so the listeners told next already see the list without
        // it.
        rosterContacts.remove(StringUtils.parseBareAddress(jid));
        notifyContactsChanged();
    }

    /** Reloads the roster contacts from the session. */
    public void refreshContacts() {
        XMPPConnection connection = clientInfo().getSessionManager().getConnection();
        // Without an authenticated connection the map is left as it is, but lifecycle listeners
        // are still notified at the end.
        if (connection != null && connection.isAuthenticated()) {
            Roster roster = connection.getRoster();
            synchronized (this) {
                if (!rosterListenerAdded) {
                    RosterWatcher watcher = new RosterWatcher();
                    clientInfo().getListenerRegistry().addRosterListener(watcher);
                    // The same watcher goes to the app's listener registry and to the Smack
                    // roster.
                    roster.addRosterListener(watcher);
                    rosterListenerAdded = true;
                }
            }
            // Built aside and merged afterwards, so readers never see the map half filled.
            final Map<String, XmppContact> loaded = new ConcurrentHashMap<String, XmppContact>();
            final ArrayList<String> withoutCard = new ArrayList<String>();
            for (RosterEntry listed : roster.getEntries()) {
                // Smack 3.2.1 lists an unfiled entry as first received; getEntry has its latest state.
                RosterEntry entry = roster.getEntry(listed.getUser());
                XmppContact contact = createXmppContact(entry.getUser());
                if (!TextUtils.isEmpty(entry.getName())) {
                    contact.setName(entry.getName());
                }
                contact.setSubscriptionType(entry.getType() == null ? "none" : entry.getType().name());
                applyPresence(contact, roster.getPresence(entry.getUser()));
                XmppVCard card = clientInfo().getSessionManager().getContactCard(contact.getJid());
                if (card != null) {
                    applyCard(contact, card);
                } else {
                    withoutCard.add(contact.getJid());
                }
                loaded.put(entry.getUser(), contact);
            }
            // retainAll drops contacts no longer in the roster, then putAll replaces the rest with
            // the fresh objects; unlike clear-and-fill, the map is never empty in between.
            rosterContacts.keySet().retainAll(loaded.keySet());
            rosterContacts.putAll(loaded);
            if (!withoutCard.isEmpty()) {
                // Missing cards are loaded on a separate thread, so refreshContacts returns
                // without waiting; each loaded card is announced through onXmppContactChanged.
                new Thread("ContactCardLoader") {
                    @Override
                    public void run() {
                        loadCards(withoutCard);
                    }
                }.start();
            }
        }
        notifyContactsChanged();
    }

    /**
     * Worked cases: an unavailable presence gives -1 whatever its mode; available with dnd gives
     * 2; away or xa gives 1; any other mode, including none, gives 0. A null presence leaves state
     * and note unchanged.
     */
    private static void applyPresence(XmppContact contact, Presence presence) {
        if (presence != null) {
            Presence.Mode mode = presence.getMode();
            // The status codes of IconUtils: 0 available, 1 away, 2 busy, -1 unavailable.
            contact.setXmppPresenceState(!presence.isAvailable() ? -1 : mode == Presence.Mode.dnd ? 2
                    : mode == Presence.Mode.away || mode == Presence.Mode.xa ? 1 : 0);
            contact.setNote(presence.getStatus());
        }
    }

    /** Loads the vCards of roster contacts and shows them on the contacts they belong to. */
    private void loadCards(ArrayList<String> jids) {
        for (String jid : jids) {
            XmppVCard card = clientInfo().getSessionManager().loadContactCard(jid);
            // Looked up again because the map may have been refreshed or the contact removed since
            // the list was taken; a missing contact or card is skipped.
            XmppContact contact = getXmppContact(jid);
            if (card != null && contact != null) {
                applyCard(contact, card);
                for (ResultListener listener : resultListeners) {
                    listener.onXmppContactChanged(contact);
                }
            }
        }
    }

    private static void applyCard(XmppContact contact, XmppVCard card) {
        contact.setVCard(card);
        contact.setSipUri(card.getSipUri());
        contact.setMyRoomId(card.getOwnRoomId());
        contact.setMyRoomCallId(card.getOwnCallId());
    }

    public void updateExtendedContact(Contact contact) {
        ExtendedContactStore book = getAddressBook();
        // Stored locally first, then queued for sync, then announced, so listeners read the
        // updated book.
        book.addContact(contact);
        clientInfo().getContactSyncScheduler().queueContactAdd(contact, book);
        for (ResultListener listener : resultListeners) {
            listener.onExtendedContactChanged(contact);
        }
    }

    public void addResultListener(ResultListener listener) {
        // addIfAbsent keeps a listener added twice from getting each event twice.
        resultListeners.addIfAbsent(listener);
    }

    public void removeResultListener(ResultListener listener) {
        resultListeners.remove(listener);
    }

    public void addLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.addIfAbsent(listener);
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    /** After logout: no roster, an empty address book. */
    public void clear() {
        rosterContacts.clear();
        // The address book is replaced by a new empty store, and only lifecycle listeners hear
        // onContactsReset; result listeners are not told.
        clientInfo().setAddressBook(new ExtendedContactStore());
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onContactsReset();
        }
    }

    /** Presence is unknown while the connection is down. */
    public void onConnectionLost() {
        for (XmppContact contact : rosterContacts.values()) {
            // -1000 lies outside the codes applyPresence sets (-1 to 2), so it cannot be taken for
            // a real state until a refresh or presence update overwrites it.
            contact.setXmppPresenceState(-1000);
        }
        notifyContactsChanged();
    }

    private void notifyContactsChanged() {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onContactsChanged();
        }
    }

    /**
     * Any roster entry change reloads the whole contact map; a presence change updates only the
     * contact it belongs to.
     */
    private final class RosterWatcher implements RosterListener {
        @Override
        public void entriesAdded(Collection<String> addresses) {
            refreshContacts();
        }

        @Override
        public void entriesUpdated(Collection<String> addresses) {
            refreshContacts();
        }

        @Override
        public void entriesDeleted(Collection<String> addresses) {
            refreshContacts();
        }

        @Override
        public void presenceChanged(Presence presence) {
            XmppContact contact = getXmppContact(presence.getFrom());
            if (contact != null) {
                XMPPConnection connection = clientInfo().getSessionManager().getConnection();
                // With a connection, the roster's presence for the sender is applied instead of
                // the single stanza; Smack's Roster.getPresence gives the best presence over all
                // resources.
                applyPresence(contact, connection == null ? presence
                        : connection.getRoster().getPresence(presence.getFrom()));
                for (ResultListener listener : resultListeners) {
                    listener.onXmppContactChanged(contact);
                }
            }
        }
    }
}
