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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The chat server session: connection, login, roster, presence, rooms, and the packet
 * listeners of the XmppSession$N parts.
 */
public final class XmppSession {

    private static final String TAG = "com.belrito.xmpp.android.service";
    private static final long PING_INTERVAL_MS = 60000L;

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

    /** Session listeners; getAll() is the view the XmppSession$N parts iterate. */
    public static final class Listeners extends CopyOnWriteArrayList<SessionListener> {
        public Collection<SessionListener> getAll() {
            return this;
        }
    }

    volatile XMPPConnection connection;
    final ConnectionConfig config;
    final Context context;
    String domain;
    final Map<String, ArrayList<String>> pendingParticipants = new ConcurrentHashMap<String, ArrayList<String>>();

    private final Listeners listeners = new Listeners();
    private final ListenerRegistry registry;
    private final SessionState state = new SessionState();
    private final Map<String, Room> rooms = new ConcurrentHashMap<String, Room>();
    /**
     * One MultiUserChat a room on this connection: Smack routes a room's packets to its latest
     * instance only, and an instance dropped and finalized stops the routing for the room.
     */
    private final Map<String, MultiUserChat> chats = new ConcurrentHashMap<String, MultiUserChat>();
    private volatile StateListener stateListener;
    private volatile InviteListener inviteListener;
    private volatile String myRoomJid;
    private volatile String receivedMessageId;
    private volatile Presence.Mode mode = Presence.Mode.available;
    private XmppPinger pinger;

    public XmppSession(Context context, ConnectionConfig config, ListenerRegistry registry) {
        this.context = context;
        this.config = config;
        this.registry = registry;
    }

    /** Runs the first address book sync after login (XmppSession$1 runs it). */
    class SessionThread extends Thread {
        SessionThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            XMPPConnection current = connection;
            if (current != null && current.isAuthenticated()) {
                new PrivateStorageSync(context, current, config, true, getSyncListener()).run();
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
    public String getSyncListener() {
        return "pubsub." + config.getService();
    }

    public boolean isConnected() {
        XMPPConnection current = connection;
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
        closeConnection();
        String host = TextUtils.isEmpty(config.getHost()) ? config.getService() : config.getHost();
        int port = config.getPort() > 0 ? config.getPort() : 5222;
        ConnectionConfiguration configuration = new ConnectionConfiguration(host, port, config.getService());
        configuration.setSecurityMode(config.isSslEnabled()
                ? ConnectionConfiguration.SecurityMode.enabled : ConnectionConfiguration.SecurityMode.disabled);
        configuration.setSelfSignedCertificateEnabled(config.isSelfSignedCertificateEnabled());
        configuration.setSASLAuthenticationEnabled(true);
        configuration.setReconnectionAllowed(false);
        configuration.setSendPresence(false);
        configuration.setRosterLoadedAtLogin(true);
        XMPPConnection newConnection = new XMPPConnection(configuration);
        try {
            newConnection.connect();
        } catch (Exception e) {
            Logger.logError(TAG, "connect failed: " + e.getMessage());
            return LOGIN_FAILED;
        }
        registerProviders();
        try {
            String resource = TextUtils.isEmpty(config.getResource()) ? "android" : config.getResource();
            // The sync threads name this resource in their requests.
            config.setResource(resource);
            newConnection.login(config.getUser(), config.getPassword(), resource);
        } catch (Exception e) {
            Logger.logError(TAG, "login failed: " + e.getMessage());
            boolean unauthorised = newConnection.isConnected();
            newConnection.disconnect();
            return unauthorised ? LOGIN_UNAUTHORISED : LOGIN_FAILED;
        }
        connection = newConnection;
        domain = "conference." + config.getService();
        setUp(newConnection);
        sendPresence();
        new XmppSession$1(this, "XmppSessionThread").start();
        if (!config.isAggregationSupported()) {
            new PubSubStatusSync(context, newConnection, config, true, getSyncListener()).start();
        }
        if (config.isMyRoomEnabled()) {
            new CallBridgeSyncThread(context, newConnection, config, true, getSyncListener()).start();
        }
        return LOGIN_OK;
    }

    private static void registerProviders() {
        ProviderManager providers = ProviderManager.getInstance();
        providers.addIQProvider("unique", "http://jabber.org/protocol/muc#unique", new UniqueIqProvider());
        providers.addIQProvider("query", "urn:xmpp:belrito:guestclient:query", new GuestQueryProvider());
        providers.addIQProvider("cpr", "urn:xmpp:belrito:cpr", new CallPresenceRulesProvider());
    }

    private void setUp(XMPPConnection c) {
        c.addConnectionListener(new ConnectionWatcher(c));
        c.addPacketListener(new XmppSession$3(this), new XmppSession$2(this));
        c.addPacketListener(new XmppSession$5(this), new XmppSession$4(this));
        c.addPacketListener(new XmppSession$7(this), new XmppSession$6(this));
        c.addPacketListener(new XmppSession$8(this),
                new PacketExtensionFilter("event", "http://jabber.org/protocol/pubsub#event"));
        c.addPacketListener(new SubscriptionListener(), new XmppSession$21(this));
        c.addPacketListener(new XmppSession$23(this), new XmppSession$24(this));
        c.addPacketListener(new XmppSession$25(this), new PacketTypeFilter(Message.class));
        c.addPacketListener(new ChatMessageListener(), new MessageTypeFilter(Message.Type.chat));
        ServiceDiscoveryManager.getInstanceFor(c)
                .setNodeInformationProvider("http://jabber.org/protocol/caps", new XmppSession$12(this));
        Roster roster = c.getRoster();
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        for (RosterListener listener : registry.getRosterListeners()) {
            roster.addRosterListener(listener);
        }
        for (ConnectionListener listener : registry.getConnectionListeners()) {
            c.addConnectionListener(listener);
        }
        pinger = new XmppPinger(c, new XmppSession$22(this), PING_INTERVAL_MS);
        pinger.start();
    }

    /** Sends the own presence with the stored free text and the userinfo extension. */
    public void sendPresence() {
        XMPPConnection current = connection;
        if (current == null || !current.isAuthenticated()) {
            return;
        }
        Presence presence = new Presence(Presence.Type.available);
        presence.setMode(mode);
        presence.setStatus(config.getFreeText());
        presence.addExtension(new XmppSession$16(this, config));
        current.sendPacket(presence);
    }

    /** The own presence chosen in the app; a new text is also published on the presence-status node. */
    public void setPresence(Presence.Mode mode, String freeText) {
        this.mode = mode;
        XMPPConnection current = connection;
        if (freeText != null && !freeText.equals(config.getFreeText())) {
            config.setFreeText(freeText);
            if (current != null && current.isAuthenticated()) {
                new PresenceStatusPublisher(current, config, freeText, getSyncListener()).start();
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

    private synchronized void closeConnection() {
        if (pinger != null) {
            pinger.stopPinging();
            pinger = null;
        }
        XMPPConnection current = connection;
        connection = null;
        rooms.clear();
        chats.clear();
        synchronized (state) {
            state.reset();
        }
        if (current != null && current.isConnected()) {
            try {
                current.disconnect(new Presence(Presence.Type.unavailable));
            } catch (Exception e) {
                Logger.logError(TAG, "disconnect: " + e.getMessage());
            }
        }
    }

    public void send(Packet packet) {
        XMPPConnection current = connection;
        if (current != null && current.isConnected()) {
            current.sendPacket(packet);
        }
    }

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
        if (current == null || !current.isAuthenticated() || TextUtils.isEmpty(jid)) {
            return;
        }
        try {
            current.getRoster().createEntry(jid, name, null);
        } catch (XMPPException e) {
            Logger.logError(TAG, "addUser: " + e.getMessage());
        }
    }

    /** The contact's card loaded in this session, or null. */
    public XmppVCard getContactCard(String jid) {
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
            XmppVCard card = new XmppVCard(ContactCard.load(current, jid));
            synchronized (state) {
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
        if (isConnected()) {
            new XmppSession$13(this, roomJid, participants).start();
        }
    }

    /** Asks the MUC service for a unique room name; the reply creates the room (XmppSession$3). */
    public void startUniqueRoom(ArrayList<String> participants) {
        if (!isConnected()) {
            return;
        }
        UniqueIq request = new UniqueIq();
        request.setType(org.jivesoftware.smack.packet.IQ.Type.GET);
        request.setTo(domain);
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
        Room room = rooms.remove(roomJid);
        if (room != null && room.getChat() != null && room.getChat().isJoined()) {
            room.getChat().leave();
        }
    }

    public Room getRoom(String roomJid) {
        return rooms.get(roomJid);
    }

    synchronized MultiUserChat chatFor(String roomJid) {
        MultiUserChat chat = chats.get(roomJid);
        if (chat == null) {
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
        chat.addPresenceInterceptor(new UserInfoInterceptor());
        MultiUserChat.getRoomInfo(connection, chat.getRoom());
        chat.join(nick, null, roomHistory(), timeout);
    }

    /** The chat is the live connection's (chatFor), not one of a lost connection. */
    public boolean isLive(MultiUserChat chat) {
        return isConnected() && chats.containsValue(chat);
    }

    /** The room history a join asks for: the configured number of lines. */
    public DiscussionHistory roomHistory() {
        DiscussionHistory history = new DiscussionHistory();
        history.setMaxStanzas(Math.max(0, config.getRoomHistorySize()));
        return history;
    }

    /** The own room is kept only while it is still the latest one asked for. */
    boolean isRoomInUse(String roomJid, String previousRoomJid) {
        return roomJid != null && roomJid.equals(myRoomJid);
    }

    void handleGroupInvite(String roomJid, String fromJid, String password) {
        InviteListener listener = inviteListener;
        if (listener != null) {
            listener.onRoomInvite(roomJid, fromJid, password);
        }
    }

    static void createMyRoom(XmppSession session, String roomJid) {
        session.myRoomJid = roomJid;
        new XmppSession$15(session, roomJid).start();
    }

    /**
     * Keeps the own room that XmppSession$15 created in the own vCard (OWNROOMID, Base64), where
     * the next login and the contacts find it, and tells the listeners (onStatusSent).
     */
    static void notifyMyRoomReady(XmppSession session, String roomJid) throws XMPPException {
        VCard card = new VCard();
        card.load(session.connection);
        card.setField("OWNROOMID", Base64.encodeToString(roomJid.getBytes(), Base64.NO_WRAP));
        card.save(session.connection);
        Room room = new Room();
        room.setRoomJid(roomJid);
        for (SessionListener listener : session.listeners) {
            listener.onStatusSent(room);
        }
    }

    /** Asks the MUC service for its rooms (the project rooms) and hands them to onRosterChanged. */
    public void loadHostedRooms() {
        final XMPPConnection current = connection;
        if (!isConnected()) {
            return;
        }
        new Thread("HostedRooms") {
            @Override
            public void run() {
                try {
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
        new XmppSession$14(session, roomJid, participants).start();
    }

    /**
     * Creates the room with the own JID as nickname and accepts the default configuration. The
     * room is entered with join, not create: Smack 3.2.1 keeps one status code of the reply and
     * Prosody sends 201 (created) before 110, so create() always fails there.
     */
    static void createRoom(ConnectionConfig config, MultiUserChat chat) throws Exception {
        chat.join(config.getJid());
        chat.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
    }

    static void notifyRoomReady(XmppSession session, Room room, ConnectionConfig config) {
        session.rooms.put(room.getRoomJid(), room);
        for (SessionListener listener : session.listeners) {
            listener.onStatusReceived(room);
        }
    }

    private final class UserInfoInterceptor implements PacketInterceptor {
        @Override
        public void interceptPacket(Packet packet) {
            if (packet.getExtension("x", "urn:xmpp:belrito:userinfo") == null) {
                packet.addExtension(new XmppSession$16(XmppSession.this, config));
            }
        }
    }

    /** Hands each chat message with a body (not a bare chat state) to the session listeners. */
    private final class ChatMessageListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            Message message = (Message) packet;
            if (message.getBody() != null) {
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
}
