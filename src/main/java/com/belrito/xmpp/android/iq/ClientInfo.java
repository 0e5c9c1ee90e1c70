/*
 * Holds one process-wide set of chat account objects, created lazily by getInstance around a
 * single ConnectionConfig. That config is shared with the Account view, the XmppSession and every
 * sync, upload and publish thread started here. Presence and roster calls go straight to the
 * session. syncAddressBook and saveMyRoomCallBridge touch the network only while the session is
 * connected. The address book, call bridge and bridge listener sit in volatile fields and are
 * swapped out as whole references.
 */
package com.belrito.xmpp.android.iq;

import android.content.Context;

import com.belrito.xmpp.android.b.session.ConnectionConfig;
import com.belrito.xmpp.android.b.session.ListenerRegistry;
import com.belrito.xmpp.android.callbridge.CallBridgePublishThread;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridge;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeListener;
import com.belrito.xmpp.android.extended.AddressBookUploader;
import com.belrito.xmpp.android.extended.ContactSyncScheduler;
import com.belrito.xmpp.android.extended.ExtendedContactStore;
import com.belrito.xmpp.android.extended.PrivateStorageSync;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Per-process chat account state: the account, its connection settings, the session, the
 * listener registry and the address book.
 */
public final class ClientInfo {

    /** The signed-in chat account. */
    public static final class Account {
        /**
         * This is the same config object the enclosing ClientInfo holds, so the account values
         * follow any change made through getConfig.
         */
        private final ConnectionConfig config;

        Account(ConnectionConfig config) {
            this.config = config;
        }

        /** Bare JID, user@service. */
        public String getJid() {
            return config.getJid();
        }

        /**
         * Returns the bare JID from the same config, so it matches getJid.
         */
        public String getLoginName() {
            return config.getJid();
        }

        public String getUserName() {
            return config.getUser();
        }
    }

    /**
     * Set once by getInstance under the class lock and never cleared.
     */
    private static ClientInfo instance;

    private final Context context;
    private final ConnectionConfig config = new ConnectionConfig();
    private final Account account = new Account(config);
    private final ListenerRegistry listenerRegistry = new ListenerRegistry();
    private final XmppSession session;
    private final ContactSyncScheduler contactSyncScheduler;
    /**
     * Starts as an empty store, so getAddressBook returns null only after setAddressBook(null).
     * Volatile, so other threads see the latest reference.
     */
    private volatile ExtendedContactStore addressBook = new ExtendedContactStore();
    private volatile MyRoomCallBridge myRoomCallBridge;
    private volatile MyRoomCallBridgeListener myRoomCallBridgeListener;
    private volatile boolean invisible;

    private ClientInfo(Context context) {
        this.context = context;
        // The session gets this same config and registry, so settings changed through getConfig
        // are the ones it connects with.
        this.session = new XmppSession(context, config, listenerRegistry);
        this.contactSyncScheduler = new ContactSyncScheduler(context);
    }

    /**
     * Only the first call's context is used; later calls ignore their argument.
     */
    public static synchronized ClientInfo getInstance(Context context) {
        if (instance == null) {
            // The instance keeps the application context, which lives as long as the process. It
            // falls back to the given context when getApplicationContext returns null.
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
     * Reads the stored address book, which merges the queued edits into it (applyAddressBook), and
     * uploads the merged book to private storage.
     */
    public void syncAddressBook() {
        XMPPConnection connection = session.getConnection();
        if (session.isConnected()) {
            // Uses run, not start, so reading private storage finishes on this thread before
            // takeAddressBook below.
            new PrivateStorageSync(context, connection, config, false, session.getPubSubService()).run();
            // Given the current book's timestamp. A null result means nothing is uploaded.
            ExtendedContactStore book = contactSyncScheduler.takeAddressBook(addressBook.getTimestamp());
            if (book != null) {
                // Started on its own thread, so syncAddressBook returns without waiting for the
                // upload.
                new AddressBookUploader(context, connection, config, book.getTimestamp(),
                        book.toXML(), session.getPubSubService()).start();
            }
        }
    }

    public MyRoomCallBridge getMyRoomCallBridge() {
        return myRoomCallBridge;
    }

    public void setMyRoomCallBridgeListener(MyRoomCallBridgeListener listener) {
        this.myRoomCallBridgeListener = listener;
    }

    /** The bridge as read from private storage (CallBridgeSyncThread); the listener is told. */
    public void updateMyRoomCallBridge(MyRoomCallBridge bridge) {
        this.myRoomCallBridge = bridge;
        // Read into a local so the listener cannot change between the null check and the call.
        MyRoomCallBridgeListener listener = myRoomCallBridgeListener;
        // A null bridge is still stored, but the listener is not told.
        if (listener != null && bridge != null) {
            listener.onMyRoomCallBridgeChanged(bridge);
        }
    }

    /** Keeps the bridge edited here, stores it and publishes the change to the user's other clients. */
    public void saveMyRoomCallBridge(MyRoomCallBridge bridge) {
        // Stored even while offline. It is published only when connected, and this call does not
        // retry.
        this.myRoomCallBridge = bridge;
        if (session.isConnected()) {
            new CallBridgePublishThread(session.getConnection(), config, bridge.toXML(),
                    session.getPubSubService()).start();
        }
    }
}
