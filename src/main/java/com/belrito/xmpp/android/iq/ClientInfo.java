package com.belrito.xmpp.android.iq;

import android.content.Context;

import com.belrito.xmpp.android.b.session.ConnectionConfig;
import com.belrito.xmpp.android.b.session.ListenerRegistry;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridge;
import com.belrito.xmpp.android.extended.AddressBookUploader;
import com.belrito.xmpp.android.extended.ContactSyncScheduler;
import com.belrito.xmpp.android.extended.ExtendedContactStore;

/**
 * Per-process chat account state: the account, its connection settings, the session, the
 * listener registry and the address book.
 */
public final class ClientInfo {

    /** The signed-in chat account. */
    public static final class Account {
        private final ConnectionConfig config;

        Account(ConnectionConfig config) {
            this.config = config;
        }

        /** Bare JID, user@service. */
        public String getJid() {
            return config.getJid();
        }

        public String getLoginName() {
            return config.getJid();
        }

        public String getUserName() {
            return config.getUser();
        }
    }

    private static ClientInfo instance;

    private final Context context;
    private final ConnectionConfig config = new ConnectionConfig();
    private final Account account = new Account(config);
    private final ListenerRegistry listenerRegistry = new ListenerRegistry();
    private final XmppSession session;
    private final ContactSyncScheduler contactSyncScheduler;
    private volatile ExtendedContactStore addressBook = new ExtendedContactStore();
    private volatile MyRoomCallBridge myRoomCallBridge;
    private volatile boolean invisible;

    private ClientInfo(Context context) {
        this.context = context;
        this.session = new XmppSession(context, config, listenerRegistry);
        this.contactSyncScheduler = new ContactSyncScheduler(context);
    }

    public static synchronized ClientInfo getInstance(Context context) {
        if (instance == null) {
            instance = new ClientInfo(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public Account getAccount() {
        return account;
    }

    public ConnectionConfig getConfig() {
        return config;
    }

    public ConnectionConfig getConnectionConfig() {
        return config;
    }

    public ListenerRegistry getListenerRegistry() {
        return listenerRegistry;
    }

    public XmppSession getSessionManager() {
        return session;
    }

    public boolean isInvisible() {
        return invisible;
    }

    /** The own status text changed elsewhere: announce it with the own presence. */
    public void onPresenceUpdated() {
        session.sendPresence();
    }

    public void addUser(String jid, String displayName) {
        session.addUser(jid, displayName);
    }

    public ExtendedContactStore getAddressBook() {
        return addressBook;
    }

    public void setAddressBook(ExtendedContactStore addressBook) {
        this.addressBook = addressBook;
    }

    public ContactSyncScheduler getContactSyncScheduler() {
        return contactSyncScheduler;
    }

    /**
     * Merges the queued edits into the current address book (new timestamp, queue emptied) and
     * uploads it to private storage.
     */
    public void syncAddressBook() {
        ExtendedContactStore book = addressBook;
        if (session.isConnected() && book != null) {
            contactSyncScheduler.applyAddressBook(book);
            book = addressBook;
            new AddressBookUploader(context, session.getConnection(), config, book.getTimestamp(),
                    book.toXML(), session.getSyncListener()).start();
        }
    }

    public void updateMyRoomCallBridge(MyRoomCallBridge bridge) {
        this.myRoomCallBridge = bridge;
    }
}
