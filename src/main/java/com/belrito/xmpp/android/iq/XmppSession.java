/*
 * Keeps one chat server connection and everything hung on it: login, own presence, contact
 * subscriptions, contact cards, multi-user rooms, and the packet listeners and filters that route
 * incoming stanzas to the registered session listeners. login() builds a fresh connection,
 * registers the IQ providers, logs in, then wires listeners, the roster and a pinger in setUp()
 * before it sends presence and starts the sync threads. Every public operation reads the volatile
 * connection field once into a local and does nothing when that is null or not authenticated, so a
 * call that overlaps a disconnect is dropped. closeConnection() is the one teardown path, and it
 * empties the room, chat and cached-card state along with the connection. Room creation is
 * asynchronous: a unique-name IQ or a join request starts a worker thread, and the thread reports
 * back through notifyRoomReady or notifyMyRoomReady.
 */
package com.belrito.xmpp.android.iq;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.b.session.ConnectionConfig;
import com.belrito.xmpp.android.b.session.ListenerRegistry;
import com.belrito.xmpp.android.b.session.SessionState;
import com.belrito.xmpp.android.callbridge.CallBridgeSyncThread;
import com.belrito.xmpp.android.extended.PrivateStorageSync;
import com.belrito.xmpp.android.pubsub.PresenceStatusPublisher;
import com.belrito.xmpp.android.pubsub.PubSubStatusSync;
import com.belrito.xmpp.android.traffic.XmppTrafficLogger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.NodeInformationProvider;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The chat server session: connection, login, roster, presence, rooms, and the packet
 * listeners and filters nested below (room threads and PubSubEventListener have own files).
 */
public final class XmppSession {

    private static final String TAG = "com.belrito.xmpp.android.service";
    /**
     * A ping every 60 seconds; a ping that fails makes PingFailedReconnectListener drop the
     * connection through reconnect().
     */
    private static final long PING_INTERVAL_MS = 60000L;

    /**
     * Result codes of login(): UNAUTHORISED means the server answered the login and refused it,
     * while FAILED covers a failed connect or a dropped stream.
     */
    public static final int LOGIN_OK = 0;
    public static final int LOGIN_FAILED = 1;
    public static final int LOGIN_UNAUTHORISED = 2;

    /** Told about a dropped connection and a finished disconnect. */
    public interface StateListener {
        void onConnectionLost();

        void onDisconnected();
    }

    /** Told about subscription requests and room invitations. */
    public interface InviteListener {
        void onSubscriptionRequest(String jid);

        void onRoomInvite(String roomJid, String fromJid, String password);
    }

    /** Session listeners; getAll() is the view the session listeners and room threads iterate. */
    public static final class Listeners extends CopyOnWriteArrayList<SessionListener> {
        public Collection<SessionListener> getAll() {
            return this;
        }
    }

    /**
     * Written only by login() and closeConnection(); readers copy it to a local before the null
     * check so that a concurrent close cannot null it between the check and the use.
     */
    volatile XMPPConnection connection;
    final ConnectionConfig config;
    final Context context;
    /**
     * Set to conference.<service> on each login; it is the address unique-room requests and
     * hosted-room queries go to, and the suffix of every generated room JID.
     */
    String domain;
    /**
     * Participants waiting for a unique-room reply, keyed by the request's packet id;
     * UniqueIqListener removes each entry when the reply with that id arrives.
     */
    final Map<String, ArrayList<String>> pendingParticipants = new ConcurrentHashMap<String, ArrayList<String>>();

    private final Listeners listeners = new Listeners();
    private final ListenerRegistry registry;
    private final SessionState state = new SessionState();
    /**
     * Rooms that are ready (notifyRoomReady), keyed by room JID; leaveRoom and closeConnection
     * remove them.
     */
    private final Map<String, Room> rooms = new ConcurrentHashMap<String, Room>();
    /**
     * One MultiUserChat a room on this connection: Smack routes a room's packets to its latest
     * instance only, and an instance dropped and finalized stops the routing for the room.
     */
    private final Map<String, MultiUserChat> chats = new ConcurrentHashMap<String, MultiUserChat>();
    private volatile StateListener stateListener;
    private volatile InviteListener inviteListener;
    /**
     * The latest own room JID handed to createMyRoom; isRoomInUse compares against it.
     */
    private volatile String myRoomJid;
    /**
     * Overwritten by each chat message with a body just before the listeners are called, so it
     * holds the newest message's id.
     */
    private volatile String receivedMessageId;
    /**
     * Kept across logins so a reconnect restores the chosen mode; clearMode() resets it on
     * sign-out.
     */
    private volatile Presence.Mode mode = Presence.Mode.available;
    /**
     * Accessed only inside synchronized code (login through setUp, and closeConnection), which
     * stops the old pinger before a new one starts.
     */
    private XmppPinger pinger;

    public XmppSession(Context context, ConnectionConfig config, ListenerRegistry registry) {
        this.context = context;
        this.config = config;
        this.registry = registry;
    }

    /** Runs the first address book sync after login (LoginSyncThread runs it). */
    class SessionThread extends Thread {
        SessionThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            // Reads the connection as it is when the thread runs; if the session was closed or
            // replaced before then, the sync is skipped.
            XMPPConnection current = connection;
            if (current != null && current.isAuthenticated()) {
                new PrivateStorageSync(context, current, config, true, getPubSubService()).run();
            }
        }
    }

    public ConnectionConfig getConfig() {
        return config;
    }

    public Listeners getListeners() {
        return listeners;
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void setInviteListener(InviteListener listener) {
        this.inviteListener = listener;
    }

    /** The pubsub service JID the sync threads talk to. */
    public String getPubSubService() {
        // With service "chat.test" this gives "pubsub.chat.test".
        return "pubsub." + config.getService();
    }

    public boolean isConnected() {
        XMPPConnection current = connection;
        // True only while the stream is up and logged in; a connected but unauthenticated stream
        // counts as not connected.
        return current != null && current.isConnected() && current.isAuthenticated();
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    /** The id of the chat message the session listeners are being told of. */
    public String getReceivedMessageId() {
        return receivedMessageId;
    }

    /** Connects and logs in on the caller's thread. Returns LOGIN_OK, LOGIN_FAILED or LOGIN_UNAUTHORISED. */
    public synchronized int login() {
        // Tears down any earlier connection first, so a repeated login never leaves two
        // connections, pingers or sets of listeners alive.
        closeConnection();
        // An empty host falls back to the service name and a port of 0 or less to 5222; with host
        // "" and service "chat.test" the socket goes to chat.test:5222.
        String host = TextUtils.isEmpty(config.getHost()) ? config.getService() : config.getHost();
        int port = config.getPort() > 0 ? config.getPort() : 5222;
        ConnectionConfiguration configuration = new ConnectionConfiguration(host, port, config.getService());
        configuration.setSecurityMode(config.isSslEnabled()
                ? ConnectionConfiguration.SecurityMode.enabled : ConnectionConfiguration.SecurityMode.disabled);
        configuration.setSelfSignedCertificateEnabled(config.isSelfSignedCertificateEnabled());
        configuration.setSASLAuthenticationEnabled(true);
        // Smack's own reconnection is off; a dropped stream goes through ConnectionWatcher and the
        // state listener instead, which calls login() again.
        configuration.setReconnectionAllowed(false);
        // Smack must not send an initial presence, because sendPresence() below sends one with the
        // mode, the free text and the userinfo extension.
        configuration.setSendPresence(false);
        configuration.setRosterLoadedAtLogin(true);
        XMPPConnection newConnection = new XMPPConnection(configuration);
        try {
            newConnection.connect();
        } catch (Exception e) {
            Logger.logError(TAG, "connect failed: " + e.getMessage());
            return LOGIN_FAILED;
        }
        // Registered after connect and before login so replies to the custom IQs are parsed from
        // the first stanza after authentication; ProviderManager is process-wide, so each login
        // registers the same providers again.
        registerProviders();
        try {
            String resource = TextUtils.isEmpty(config.getResource()) ? "android" : config.getResource();
            // The sync threads name this resource in their requests.
            config.setResource(resource);
            newConnection.login(config.getUser(), config.getPassword(), resource);
        } catch (Exception e) {
            Logger.logError(TAG, "login failed: " + e.getMessage());
            // If the socket is still open the server refused the credentials, so the result is
            // LOGIN_UNAUTHORISED; a stream that has already closed counts as a plain failure.
            boolean unauthorised = newConnection.isConnected();
            newConnection.disconnect();
            return unauthorised ? LOGIN_UNAUTHORISED : LOGIN_FAILED;
        }
        // Must be assigned before setUp and sendPresence: ConnectionWatcher compares against this
        // field, and sendPresence reads it rather than its argument.
        connection = newConnection;
        domain = "conference." + config.getService();
        setUp(newConnection);
        sendPresence();
        // The sync threads start only after presence has been sent; the status and call-bridge
        // syncs depend on two configuration flags.
        new LoginSyncThread(this, "XmppSessionThread").start();
        if (!config.isAggregationSupported()) {
            new PubSubStatusSync(context, newConnection, config, true, getPubSubService()).start();
        }
        if (config.isMyRoomEnabled()) {
            new CallBridgeSyncThread(context, newConnection, config, true, getPubSubService()).start();
        }
        return LOGIN_OK;
    }

    private static void registerProviders() {
        // Each provider maps one child element and namespace to a parser, so IQs with those
        // payloads arrive as UniqueIq, GuestQueryIq and CallPresenceRulesIq objects that the
        // filters in setUp test with instanceof.
        ProviderManager providers = ProviderManager.getInstance();
        providers.addIQProvider("unique", "http://jabber.org/protocol/muc#unique", new UniqueIqProvider());
        providers.addIQProvider("query", "urn:xmpp:belrito:guestclient:query", new GuestQueryProvider());
        providers.addIQProvider("cpr", "urn:xmpp:belrito:cpr", new CallPresenceRulesProvider());
    }

    private void setUp(XMPPConnection c) {
        // The watcher holds this exact connection so a late error from an older connection cannot
        // set off a reconnect of the current one.
        c.addConnectionListener(new ConnectionWatcher(c));
        c.addPacketListener(new UniqueIqListener(this), new UniqueIqFilter(this));
        c.addPacketListener(new GuestQueryListener(this), new GuestQueryFilter(this));
        c.addPacketListener(new CallPresenceRulesListener(this), new CallPresenceRulesFilter(this));
        c.addPacketListener(new PubSubEventListener(this),
                new PacketExtensionFilter("event", "http://jabber.org/protocol/pubsub#event"));
        c.addPacketListener(new SubscriptionListener(), new SubscriptionFilter(this));
        // AcceptAllFilter passes every incoming packet, so the traffic logger sees all stanzas
        // whenever packet logging is switched on.
        c.addPacketListener(new TrafficLogListener(this), new AcceptAllFilter(this));
        c.addPacketListener(new GroupInviteListener(this), new PacketTypeFilter(Message.class));
        c.addPacketListener(new ChatMessageListener(), new MessageTypeFilter(Message.Type.chat));
        ServiceDiscoveryManager.getInstanceFor(c)
                .setNodeInformationProvider("http://jabber.org/protocol/caps", new CapsNodeInfoProvider(this));
        Roster roster = c.getRoster();
        // Manual mode stops the roster from answering subscription requests itself; the request
        // reaches SubscriptionListener and the invite listener decides.
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        // The registry's roster and connection listeners are attached again to each new
        // connection, because the previous connection's roster and listener lists go away with it.
        for (RosterListener listener : registry.getRosterListeners()) {
            roster.addRosterListener(listener);
        }
        for (ConnectionListener listener : registry.getConnectionListeners()) {
            c.addConnectionListener(listener);
        }
        pinger = new XmppPinger(c, new PingFailedReconnectListener(this), PING_INTERVAL_MS);
        pinger.start();
    }

    /** Sends the own presence with the stored free text and the userinfo extension. */
    public void sendPresence() {
        XMPPConnection current = connection;
        // Returns quietly before login or after close, so setPresence only stores the mode and
        // text while offline.
        if (current == null || !current.isAuthenticated()) {
            return;
        }
        Presence presence = new Presence(Presence.Type.available);
        presence.setMode(mode);
        presence.setStatus(config.getFreeText());
        // The userinfo extension carries the configured first and last name to every contact that
        // receives this presence.
        presence.addExtension(new UserInfoExtension(this, config));
        current.sendPacket(presence);
    }

    /** The own presence chosen in the app; a new text is also published on the presence-status node. */
    public void setPresence(Presence.Mode mode, String freeText) {
        // The mode is stored even while offline; sendPresence uses it on the next login.
        this.mode = mode;
        XMPPConnection current = connection;
        // A null text keeps the stored one, and an unchanged text is not published again, but
        // presence is still sent in both cases.
        if (freeText != null && !freeText.equals(config.getFreeText())) {
            config.setFreeText(freeText);
            if (current != null && current.isAuthenticated()) {
                new PresenceStatusPublisher(current, config, freeText, getPubSubService()).start();
            }
        }
        sendPresence();
    }

    /** Sign-out: the next sign-in's presence is available again. */
    public void clearMode() {
        mode = Presence.Mode.available;
    }

    /** Drops the connection after a failed ping; the state listener starts the reconnect. */
    public void reconnect() {
        // Closing first stops the pinger and empties room state, so the listener starts from a
        // closed session when it logs in again.
        closeConnection();
        StateListener listener = stateListener;
        if (listener != null) {
            listener.onConnectionLost();
        }
    }

    /** Logs out and reports onDisconnected. */
    public void disconnect() {
        closeConnection();
        StateListener listener = stateListener;
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    /**
     * Synchronized with login() so a teardown cannot interleave with a connection being built.
     */
    private synchronized void closeConnection() {
        if (pinger != null) {
            // Stopped first so the old pinger cannot report a failure, and call reconnect(), after
            // the session has moved on.
            pinger.stopPinging();
            pinger = null;
        }
        XMPPConnection current = connection;
        // Cleared before disconnect so the ConnectionWatcher of this connection no longer matches,
        // and concurrent callers see the session as offline at once.
        connection = null;
        rooms.clear();
        // Dropping the MultiUserChat instances makes isLive() false for chats of this connection;
        // chatFor builds new ones on the next connection.
        chats.clear();
        synchronized (state) {
            state.reset();
        }
        if (current != null && current.isConnected()) {
            try {
                // The unavailable presence is sent as part of the disconnect so contacts see the
                // user go offline.
                current.disconnect(new Presence(Presence.Type.unavailable));
            } catch (Exception e) {
                Logger.logError(TAG, "disconnect: " + e.getMessage());
            }
        }
    }

    public void send(Packet packet) {
        XMPPConnection current = connection;
        // Requires only an open stream, not authentication; a packet sent while offline is
        // silently dropped.
        if (current != null && current.isConnected()) {
            current.sendPacket(packet);
        }
    }

    /**
     * Bare presence of the given type addressed to one JID, used for the four subscription actions
     * below.
     */
    private void sendPresence(String to, Presence.Type type) {
        Presence presence = new Presence(type);
        presence.setTo(to);
        send(presence);
    }

    public void subscribe(String jid) {
        sendPresence(jid, Presence.Type.subscribe);
    }

    public void unsubscribe(String jid) {
        sendPresence(jid, Presence.Type.unsubscribe);
    }

    public void acceptSubscription(String jid) {
        sendPresence(jid, Presence.Type.subscribed);
    }

    public void declineSubscription(String jid) {
        sendPresence(jid, Presence.Type.unsubscribed);
    }

    /** Adds a roster entry and asks for the contact's presence. */
    public void addUser(String jid, String name) {
        XMPPConnection current = connection;
        // An empty JID or a session that is not logged in makes this a no-op.
        if (current == null || !current.isAuthenticated() || TextUtils.isEmpty(jid)) {
            return;
        }
        try {
            // The entry is created with no groups.
            current.getRoster().createEntry(jid, name, null);
        } catch (XMPPException e) {
            Logger.logError(TAG, "addUser: " + e.getMessage());
        }
    }

    /** The contact's card loaded in this session, or null. */
    public XmppVCard getContactCard(String jid) {
        // The session state is shared with the loaders and closeConnection, so every access takes
        // its lock.
        synchronized (state) {
            return state.getContactCard(jid);
        }
    }

    /** Asks the server for the contact's card and keeps it for the session; null when that fails. */
    public XmppVCard loadContactCard(String jid) {
        XMPPConnection current = connection;
        if (current == null || !current.isAuthenticated()) {
            return null;
        }
        try {
            // The card is fetched on the caller's thread, so this blocks until the server answers
            // or the fetch fails.
            XmppVCard card = new XmppVCard(ContactCard.load(current, jid));
            synchronized (state) {
                // A later load of the same JID replaces the cached card; closeConnection clears
                // the cache through state.reset().
                state.putContactCard(jid, card);
            }
            return card;
        } catch (Exception e) {
            Logger.logError(TAG, "vCard of " + jid + ": " + e.getMessage());
            return null;
        }
    }

    public void removeUser(String jid) {
        XMPPConnection current = connection;
        if (current == null || !current.isAuthenticated()) {
            return;
        }
        // A JID that is not on the roster is ignored.
        RosterEntry entry = current.getRoster().getEntry(jid);
        if (entry != null) {
            try {
                current.getRoster().removeEntry(entry);
            } catch (XMPPException e) {
                Logger.logError(TAG, "removeUser: " + e.getMessage());
            }
        }
    }

    /** Joins a room, creating it when the join fails, and invites the participants. */
    public void joinOrCreateRoom(String roomJid, List<String> participants) {
        // The join runs on RoomJoinThread; when offline the request is dropped and nothing is
        // reported.
        if (isConnected()) {
            new RoomJoinThread(this, roomJid, participants).start();
        }
    }

    /** Asks the MUC service for a unique room name; the reply creates the room (UniqueIqListener). */
    public void startUniqueRoom(ArrayList<String> participants) {
        if (!isConnected()) {
            return;
        }
        UniqueIq request = new UniqueIq();
        request.setType(org.jivesoftware.smack.packet.IQ.Type.GET);
        request.setTo(domain);
        // Stored before sending so the reply, matched by the same packet id, always finds its
        // participants; a participant list holding "-myroom-" makes the reply create the own room
        // instead.
        pendingParticipants.put(request.getPacketID(), participants);
        send(request);
    }

    public void declineRoomInvite(String roomJid, String inviter) {
        XMPPConnection current = connection;
        if (current != null && current.isAuthenticated()) {
            MultiUserChat.decline(current, roomJid, inviter, null);
        }
    }

    public void leaveRoom(String roomJid) {
        // The room is removed from the map even if it was never joined; its MultiUserChat stays in
        // chats until the connection closes.
        Room room = rooms.remove(roomJid);
        if (room != null && room.getChat() != null && room.getChat().isJoined()) {
            room.getChat().leave();
        }
    }

    public Room getRoom(String roomJid) {
        return rooms.get(roomJid);
    }

    /**
     * Synchronized so two threads cannot each create an instance for one room; only the newest
     * instance gets the room's packets, so a second one would silently take them from the first.
     */
    synchronized MultiUserChat chatFor(String roomJid) {
        MultiUserChat chat = chats.get(roomJid);
        if (chat == null) {
            // Bound to the connection current at the first call; closeConnection empties the map,
            // so the next connection gets fresh instances.
            chat = new MultiUserChat(connection, roomJid);
            chats.put(roomJid, chat);
        }
        return chat;
    }

    /**
     * Joins with the userinfo presence extension and the configured history size. A room the
     * server does not have fails (item-not-found), so the caller creates it: a plain join would
     * make it, locked.
     */
    void joinRoom(MultiUserChat chat, String nick, String firstName, String lastName, long timeout)
            throws XMPPException {
        // The interceptor adds the userinfo extension only when it is missing, so repeated joins
        // that add more interceptors still put one extension on each presence.
        chat.addPresenceInterceptor(new UserInfoInterceptor());
        // Throws XMPPException for a room that does not exist, before join could create it; the
        // caller catches that and creates the room.
        MultiUserChat.getRoomInfo(connection, chat.getRoom());
        chat.join(nick, null, roomHistory(), timeout);
    }

    /** The chat is the live connection's (chatFor), not one of a lost connection. */
    public boolean isLive(MultiUserChat chat) {
        // False after a disconnect or reconnect, because closeConnection empties chats and new
        // instances replace the old ones.
        return isConnected() && chats.containsValue(chat);
    }

    /** The room history a join asks for: the configured number of lines. */
    public DiscussionHistory roomHistory() {
        DiscussionHistory history = new DiscussionHistory();
        // A negative configured size is clamped to zero: -5 asks for no history, 20 asks for the
        // last 20 stanzas.
        history.setMaxStanzas(Math.max(0, config.getRoomHistorySize()));
        return history;
    }

    /** The own room is kept only while it is still the latest one asked for. */
    boolean isRoomInUse(String roomJid, String previousRoomJid) {
        // True only for the JID most recently passed to createMyRoom; any older own-room JID gives
        // false.
        return roomJid != null && roomJid.equals(myRoomJid);
    }

    void handleGroupInvite(String roomJid, String fromJid, String password) {
        InviteListener listener = inviteListener;
        if (listener != null) {
            listener.onRoomInvite(roomJid, fromJid, password);
        }
    }

    static void createMyRoom(XmppSession session, String roomJid) {
        // Set before the thread starts so the thread can already see, through isRoomInUse, that
        // this is the latest own room.
        session.myRoomJid = roomJid;
        new MyRoomCreateThread(session, roomJid).start();
    }

    /**
     * Keeps the own room that MyRoomCreateThread created in the own vCard (OWNROOMID, Base64), where
     * the next login and the contacts find it, and tells the listeners (onStatusSent).
     */
    static void notifyMyRoomReady(XmppSession session, String roomJid) throws XMPPException {
        VCard card = new VCard();
        // The own card is loaded first so the save keeps its existing fields and changes only
        // OWNROOMID; either call can throw, which ends the method before the listeners are told.
        card.load(session.connection);
        // NO_WRAP keeps the Base64 value on one line with no line breaks.
        card.setField("OWNROOMID", Base64.encodeToString(roomJid.getBytes(), Base64.NO_WRAP));
        card.save(session.connection);
        // The listeners get a Room holding only the JID.
        Room room = new Room();
        room.setRoomJid(roomJid);
        for (SessionListener listener : session.listeners) {
            listener.onStatusSent(room);
        }
    }

    /** Asks the MUC service for its rooms (the project rooms) and hands them to onRosterChanged. */
    public void loadHostedRooms() {
        // The connection is captured before the thread starts, so the query goes to the connection
        // current at the call even if the session changes meanwhile.
        final XMPPConnection current = connection;
        if (!isConnected()) {
            return;
        }
        new Thread("HostedRooms") {
            @Override
            public void run() {
                try {
                    // Blocks on a disco#items query to the conference domain; on failure the
                    // listeners are not called.
                    Collection<HostedRoom> hosted = MultiUserChat.getHostedRooms(current, domain);
                    for (SessionListener listener : listeners) {
                        listener.onRosterChanged(hosted);
                    }
                } catch (XMPPException e) {
                    Logger.logError(TAG, "hosted rooms: " + e.getMessage());
                }
            }
        }.start();
    }

    static void createUniqueRoom(XmppSession session, String roomJid, ArrayList participants) {
        new UniqueRoomCreateThread(session, roomJid, participants).start();
    }

    /**
     * Creates the room with the own JID as nickname and accepts the default configuration. The
     * room is entered with join, not create: Smack 3.2.1 keeps one status code of the reply and
     * Prosody sends 201 (created) before 110, so create() always fails there.
     */
    static void createRoom(ConnectionConfig config, MultiUserChat chat) throws Exception {
        // The join uses the own JID as nickname; the reply's status codes are not checked.
        chat.join(config.getJid());
        // An empty submit form accepts the default room configuration, which unlocks a newly
        // created instant room for others.
        chat.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
    }

    static void notifyRoomReady(XmppSession session, Room room, ConnectionConfig config) {
        // Stored before the listeners run so getRoom() already finds the room inside
        // onStatusReceived.
        session.rooms.put(room.getRoomJid(), room);
        for (SessionListener listener : session.listeners) {
            listener.onStatusReceived(room);
        }
    }

    private final class UserInfoInterceptor implements PacketInterceptor {
        @Override
        public void interceptPacket(Packet packet) {
            // Presence that already carries the extension is left as it is, so it is never added
            // twice.
            if (packet.getExtension("x", "urn:xmpp:belrito:userinfo") == null) {
                packet.addExtension(new UserInfoExtension(XmppSession.this, config));
            }
        }
    }

    /** Hands each chat message with a body (not a bare chat state) to the session listeners. */
    private final class ChatMessageListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            Message message = (Message) packet;
            // Messages without a body, such as bare chat states, are dropped without touching
            // receivedMessageId.
            if (message.getBody() != null) {
                // Set before the loop so each listener can read the id through
                // getReceivedMessageId() while it handles the message.
                receivedMessageId = message.getPacketID();
                for (SessionListener listener : listeners) {
                    listener.onMessageReceived(message.getFrom(), message.getBody(), config.getJid());
                }
            }
        }
    }

    private final class SubscriptionListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            Presence presence = (Presence) packet;
            InviteListener listener = inviteListener;
            // The filter lets all four subscription types through, but only subscribe requests are
            // passed on.
            if (presence.getType() == Presence.Type.subscribe && listener != null) {
                listener.onSubscriptionRequest(org.jivesoftware.smack.util.StringUtils.parseBareAddress(presence.getFrom()));
            }
        }
    }

    private final class ConnectionWatcher implements ConnectionListener {
        private final XMPPConnection watched;

        ConnectionWatcher(XMPPConnection watched) {
            this.watched = watched;
        }

        @Override
        public void connectionClosed() {
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            // Acts only for the connection still in use; a connection already replaced or closed
            // (field null) is ignored.
            if (connection == watched) {
                reconnect();
            }
        }

        @Override
        public void reconnectingIn(int seconds) {
        }

        @Override
        public void reconnectionSuccessful() {
        }

        @Override
        public void reconnectionFailed(Exception e) {
        }
    }

    /**
     * Runs SessionThread's first sync unchanged under the name it is given.
     */
    static final class LoginSyncThread extends XmppSession.SessionThread
    {
    	LoginSyncThread(XmppSession xmppsession, String s)
        {
            // SessionThread is an inner class, so the enclosing session is passed as its outer
            // instance.
            xmppsession.super(s);
        }

        public final void run()
        {
            super.run();
        }
    }

    static final class UniqueIqFilter
        implements org.jivesoftware.smack.filter.PacketFilter
    {

        public final boolean accept(org.jivesoftware.smack.packet.Packet packet)
        {
            // Takes every UniqueIq; replies are matched to their requests by packet id in the
            // listener, not here.
            return packet instanceof UniqueIq;
        }
        
        UniqueIqFilter(XmppSession xmppsession)
        {
            super();
        }
    }

    static final class UniqueIqListener
        implements org.jivesoftware.smack.PacketListener
    {
        final XmppSession session;

        public final void processPacket(org.jivesoftware.smack.packet.Packet packet)
        {
            UniqueIq uniqueiq = (UniqueIq)packet;
            try
            {
                // The entry is removed so each request id is used once; a reply with no pending
                // entry gets a null list and takes the unique-room branch with null participants.
                ArrayList participantsList = (ArrayList)session.pendingParticipants.remove(packet.getPacketID());
                
                // Room JID: unique id from the server, a marker, then the user's JID in hex
                if(participantsList != null && 
                		participantsList.contains("-myroom-")){
                	
                	// The hex part is the own JID's bytes read as one number: "a@b" is bytes 61 40
                	// 62, so the name ends "-myroom-614062@" followed by the conference domain.
                	String myPrivateRoomJid = uniqueiq.getUnique() + "-myroom-" + 
                	String.format("%x", new BigInteger(session.getConfig().getJid().getBytes()));
                	myPrivateRoomJid += "@" + session.domain;
                	
                	XmppSession.createMyRoom(session, myPrivateRoomJid);
                	
                   } else {
                	   
                	// The same form as the own room with the "-unique-" marker, so own rooms and
                	// ad-hoc rooms get different names for one user.
                	String uniqueChatRoomJid = uniqueiq.getUnique() + "-unique-" + 
                	String.format("%x", new BigInteger(session.getConfig().getJid().getBytes()));
                	
                	uniqueChatRoomJid += "@" + session.domain;
                	
                	XmppSession.createUniqueRoom(session, uniqueChatRoomJid, participantsList);
                   }

            }
            catch(Exception e)
            {
            	  // A failure here is printed and dropped; the pending entry is already removed,
            	  // so no retry happens.
            	  e.printStackTrace();
            }
        }

        UniqueIqListener(XmppSession xmppsession)
        {
            session = xmppsession;
        }
    }

    static final class GuestQueryFilter
        implements org.jivesoftware.smack.filter.PacketFilter
    {

        public final boolean accept(org.jivesoftware.smack.packet.Packet packet)
        {
            return packet instanceof GuestQueryIq;
        }
        
        GuestQueryFilter(XmppSession xmppsession)
        {
           super();
        }
    }

    static final class GuestQueryListener
        implements org.jivesoftware.smack.PacketListener
    {
        final XmppSession session;

        public final void processPacket(org.jivesoftware.smack.packet.Packet packet)
        {
            GuestQueryIq guestqueryiq = (GuestQueryIq)packet;
            
            // Every registered listener gets the same GuestQueryIq; the list is copy-on-write, so
            // listeners added or removed during the loop do not affect this pass.
            for(Iterator iterator = session.getListeners().getAll().iterator(); iterator.hasNext(); ((SessionListener)iterator.next()).onGuestQueryResult(guestqueryiq));
            
        }

        GuestQueryListener(XmppSession xmppsession)
        {
            session = xmppsession;
        }
    }

    static final class CallPresenceRulesFilter implements org.jivesoftware.smack.filter.PacketFilter
    {
        
    	final XmppSession session;
    	
        CallPresenceRulesFilter(XmppSession xmppsession)
        {
        	session = xmppsession;
        }

        // Accepts call presence rules results and error IQs carrying a CPR error code
        public final boolean accept(org.jivesoftware.smack.packet.Packet packet)
        {
            // CallPresenceRulesIq packets always match, whatever their getType() value.
            if(packet instanceof CallPresenceRulesIq)
                return true;
            if(packet instanceof org.jivesoftware.smack.packet.IQ)
            {
                // Reached only for IQs that are not CallPresenceRulesIq.
                org.jivesoftware.smack.packet.IQ errorPacket = (org.jivesoftware.smack.packet.IQ)packet;
                // Other packets of this type match only when getType() is ERROR and getError() holds a
                // cprErrorCode element in the cpr namespace.
                if(errorPacket.getType() == org.jivesoftware.smack.packet.IQ.Type.ERROR && errorPacket.getError().getExtension("cprErrorCode", "urn:xmpp:belrito:cpr") != null)
                    return true;
            }
            return false;
        }
        
    }

    static final class CallPresenceRulesListener
        implements org.jivesoftware.smack.PacketListener
    {
        final XmppSession session;

        public final void processPacket(org.jivesoftware.smack.packet.Packet packet)
        {
            CallPresenceRulesIq callpresencerulesiq = (CallPresenceRulesIq)packet;
            // Iterates a snapshot of the copy-on-write list, so listener changes during delivery
            // are seen only by the next packet.
            Iterator iterator = session.getListeners().getAll().iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                
                SessionListener sessionlisteners = (SessionListener)iterator.next();
                // Checked for each listener: onCleared when getType() is ERROR, otherwise onRulesLoaded
                // with getRules().
                if(callpresencerulesiq.getType() == org.jivesoftware.smack.packet.IQ.Type.ERROR)
                    sessionlisteners.onCleared();
                else
                    sessionlisteners.onRulesLoaded(callpresencerulesiq.getRules());
            } while(true);
        }

        CallPresenceRulesListener(XmppSession xmppsession)
        {
           session = xmppsession;
        }
    }

    static final class CapsNodeInfoProvider
        implements NodeInformationProvider
    {
    	
    	/* Reference to parent */
    	final XmppSession session;
    	
        CapsNodeInfoProvider(XmppSession xmppsession)
        {
        	session = xmppsession;
        }

        /**
         * Returns null for the caps node's items.
         */
        public final List<org.jivesoftware.smackx.packet.DiscoverItems.Item> getNodeItems()
        {
            return null;
        }

        /**
         * No identities of its own; the connection's identity is reported by disco#info.
         */
        public final List<org.jivesoftware.smackx.packet.DiscoverInfo.Identity> getNodeIdentities()
        {
            return null;
        }

        // Reports every feature registered for the session's connection
        public final List<String> getNodeFeatures()
        {
            // Copies the features into a new list so a caller of this provider gets its own list,
            // not the manager's collection.
            ArrayList<String> property = new ArrayList<String>();
            // Reads the session's current connection at query time, so the answer follows whatever
            // features that connection's discovery manager has registered.
            Iterator<String> iterator = org.jivesoftware.smackx.ServiceDiscoveryManager.getInstanceFor(session.connection).getFeatures();
            do
            {
                if(!iterator.hasNext())
                    break;
                String item = iterator.next();
                
                property.add(item);
                
            } while(true);
                
            return property;
        }

        
    }

    /**
     * Extension element x in urn:xmpp:belrito:userinfo carrying the configured first and last
     * name.
     */
    static final class UserInfoExtension implements org.jivesoftware.smack.packet.PacketExtension
    {
        final XmppSession session;
        /**
         * Names are read from the configuration each time toXML runs, so a changed name shows up
         * in the next presence sent.
         */
        final ConnectionConfig config;

        UserInfoExtension(XmppSession xmppsession, ConnectionConfig connectionconfig)
        {
            super();
            session = xmppsession;
            config = connectionconfig;
        }

        public final String getElementName()
        {
            return "x";
        }

        public final String getNamespace()
        {
            return "urn:xmpp:belrito:userinfo";
        }

        public final String toXML()
        {
            // The element name and namespace must match getElementName() and getNamespace(). A
            // null name is written as the text "null".
            return (new StringBuilder("<x xmlns=\"urn:xmpp:belrito:userinfo\"><firstname>")).append(org.jivesoftware.smack.util.StringUtils.escapeForXML(config.getFirstName())).append("</firstname><lastname>").append(org.jivesoftware.smack.util.StringUtils.escapeForXML(config.getLastName())).append("</lastname></x>").toString();
        }
    }

    static final class SubscriptionFilter
        implements org.jivesoftware.smack.filter.PacketFilter
    {

        public final boolean accept(org.jivesoftware.smack.packet.Packet packet)
        {
        	// cast can fail, must use instanceof
            if((packet instanceof org.jivesoftware.smack.packet.Presence))
            {
                org.jivesoftware.smack.packet.Presence presence = (org.jivesoftware.smack.packet.Presence)packet;
                // Accepts exactly the four subscription presence types; available, unavailable and
                // other presence are refused.
                if(org.jivesoftware.smack.packet.Presence.Type.subscribe.equals(presence.getType()) || org.jivesoftware.smack.packet.Presence.Type.unsubscribe.equals(presence.getType()) || org.jivesoftware.smack.packet.Presence.Type.subscribed.equals(presence.getType()) || org.jivesoftware.smack.packet.Presence.Type.unsubscribed.equals(presence.getType()))
                    return true;
                else
                    return false;
            } else
            {
                return false;
            }
        }
        
        SubscriptionFilter(XmppSession xmppsession)
        {
            super();
        }
    }

    static final class PingFailedReconnectListener
        implements PingFailedListener
    {
        final XmppSession session;

        public final void pingFailed()
        {
            Logger.logError("com.belrito.xmpp.android.service", "PING FAILED");
            // reconnect() stops this pinger in closeConnection before it tells the state listener.
            session.reconnect();
        }
        
        PingFailedReconnectListener(XmppSession xmppsession)
        {
            session = xmppsession;
        }
    }

    static final class TrafficLogListener
        implements org.jivesoftware.smack.PacketListener
    {
        final XmppSession session;

        public final void processPacket(org.jivesoftware.smack.packet.Packet packet)
        {
            // The flag is read per packet, so switching logging on or off takes effect at the next
            // stanza.
            if(session.getConfig().isLogPackets())
                XmppTrafficLogger.logPacket(packet, false);
        }
        
        TrafficLogListener(XmppSession xmppsession)
        {
            session = xmppsession;
        }
    }

    static final class AcceptAllFilter
        implements org.jivesoftware.smack.filter.PacketFilter
    {

        public final boolean accept(org.jivesoftware.smack.packet.Packet packet)
        {
            return true;
        }
        
        AcceptAllFilter(XmppSession xmppsession)
        {
            super();
        }
    }

    static final class GroupInviteListener
        implements org.jivesoftware.smack.PacketListener
    {
        final XmppSession session;

        public final void processPacket(org.jivesoftware.smack.packet.Packet packet)
        {
            GroupChatInvitation invitation = null;
            // GroupInviteListener is registered for every Message, so most messages reach here
            // with no conference extension and fall through.
            invitation = (GroupChatInvitation)packet.getExtension("x", "jabber:x:conference");
            // An invitation is passed on only when the packet has one and getError() is null. The
            // third argument is always null here.
            if(invitation != null && packet.getError() == null)
                session.handleGroupInvite(invitation.getRoomAddress(), packet.getFrom(), null);
        }
        
        GroupInviteListener(XmppSession xmppsession)
        {
            session = xmppsession;
        }
    }
}
