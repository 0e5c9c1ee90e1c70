/*
 * Turns the app settings into a connection config, logs in to the chat session and reports the
 * result to a ReconnectManager, then sets up contacts, the own vCard, My Room and project rooms.
 * It also forwards UI actions on the roster, rooms, guests and subscriptions to the session, and
 * relays session events to ChatManager, the contact manager and the invite manager through bridge
 * listeners. Invites, the session event listener and the My Room JID are static, so every instance
 * shares them.
 */
package com.belrito.android.contacts;

import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.common.callbacks.ActionListener;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.connection.ReconnectManager;
import com.belrito.android.common.invite.InviteManager;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.log.Logger;
import com.belrito.android.log.VersionInfo;
import com.belrito.android.xsilibrary.conference.ConferenceNumber;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.ums.UmsManager;
import com.belrito.xmpp.android.b.session.ConnectionConfig;
import com.belrito.xmpp.android.database.ContactInfo;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedContactStore;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.belrito.xmpp.android.iq.GuestQueryIq;
import com.belrito.xmpp.android.iq.MobileModeIq;
import com.belrito.xmpp.android.iq.PresenceRule;
import com.belrito.xmpp.android.iq.Room;
import com.belrito.xmpp.android.iq.SessionListener;
import com.belrito.xmpp.android.iq.XmppSession;
import com.smartucone.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.packet.VCard;

/**
 * App-side owner of the chat session: logs in with the provisioned settings, reports the outcome
 * to the connection state machine, and carries the roster, room and guest actions of the UI.
 */
public class XmppManager {

    /**
     * Static, so invites queued from a push message through handleMucInvite land in the same queue
     * the UI reads from getInviteManager.
     */
    private static final InviteManager INVITES = new InviteManager();

    /** One for the session (a process-wide singleton), so each event reaches the managers once. */
    private static final SessionEvents sessionEvents = new SessionEvents();
    /**
     * Per instance and set under synchronized(this); the addIfAbsent call keeps the shared
     * sessionEvents registered once even if several instances log in.
     */
    private boolean sessionListenerAdded;
    /** The own room (My Room) of the signed-in user, from the own vCard or just created. */
    private static volatile String myRoomJid;

    public XmppManager() {
    }

    public static InviteManager getInviteManager() {
        return INVITES;
    }

    /** Queues a room invitation (from the session or from a push message) for the user. */
    public static void handleMucInvite(String roomJid, String inviterJid, String inviterName, String password) {
        // The argument order differs from this method's: inviter JID and name come first, then
        // room and password.
        INVITES.addRoomInvite(inviterJid, inviterName, roomJid, password);
    }

    private static ClientInfo clientInfo() {
        return ClientInfo.getInstance(ClientCommonApplication.getInstance());
    }

    private static XmppSession session() {
        return clientInfo().getSessionManager();
    }

    /** Logs in on the caller's thread and tells the listener how it went. */
    public void login(ReconnectManager listener, int retryDelay, boolean isReconnect, boolean aggregationSupported) {
        AppSettings settings = ClientCommonApplication.getInstance().getConfig();
        ConnectionConfig config = clientInfo().getConfig();
        // The config is filled before the checks, so even a failed attempt leaves the current
        // settings in ClientInfo.
        configure(config, settings, retryDelay, aggregationSupported);
        // Chat switched off in settings or an unusable config fails at once without touching the
        // session.
        if (!settings.isXmppEnabled() || !config.isValid()) {
            listener.onConnectionFailed();
            return;
        }
        XmppSession session = session();
        synchronized (this) {
            if (!sessionListenerAdded) {
                session.getListeners().addIfAbsent(sessionEvents);
                sessionListenerAdded = true;
            }
        }
        // Fresh bridges are set on each login, so lost and disconnected events reach the
        // ReconnectManager of the latest attempt.
        session.setStateListener(new StateBridge(listener));
        session.setInviteListener(new InviteBridge());
        // Blocks this thread until the session answers; any result other than LOGIN_OK or
        // LOGIN_UNAUTHORISED counts as a plain failure.
        int result = session.login();
        if (result == XmppSession.LOGIN_OK) {
            ChatManager.getInstance().listenForSharing(session.getConnection());
            // Super-presence is pushed to UMS only with aggregation on; disconnect withdraws it
            // under the same flag, read back from the config.
            if (aggregationSupported) {
                updateSuperPresence(config, true);
            }
            ClientCommonApplication.getInstance().getContactManager().refreshContacts();
            loadOwnCard(session, settings);
            refreshRooms();
            // onConnected comes last, after contacts, the own vCard and the room request have been
            // started, and is reported even when the vCard load throws an XMPPException.
            listener.onConnected();
        } else if (result == XmppSession.LOGIN_UNAUTHORISED) {
            listener.onUnauthorised();
        } else {
            listener.onConnectionFailed();
        }
    }

    /**
     * The own avatar is the PHOTO of the own vCard, the own room its OWNROOMID (Base64). Without
     * one, My Room is created on this first use: a unique room name marked "-myroom-"
     * (XmppSession.UniqueIqListener, MyRoomCreateThread).
     */
    private static void loadOwnCard(XmppSession session, AppSettings settings) {
        VCard card = new VCard();
        try {
            // Loading with only a connection fetches the own vCard; an XMPPException is only
            // logged, so login goes on without avatar or My Room.
            card.load(session.getConnection());
            ClientCommonApplication.getInstance().getUserAvatar().setAvatarBytes(card.getAvatar());
            String room = card.getField("OWNROOMID");
            if (!TextUtils.isEmpty(room)) {
                // The field holds the room JID in Base64 (flag 0 is Base64.DEFAULT); the bytes
                // become a String with the platform charset.
                setMyRoom(new String(Base64.decode(room, 0)));
            } else if (settings.isMyRoomAvailable()) {
                // Only with no stored room and My Room allowed in settings; the one-item list
                // carries the marker to startUniqueRoom in place of participants.
                session.startUniqueRoom(new ArrayList<String>(Collections.singletonList("-myroom-")));
            }
        } catch (XMPPException e) {
            Logger.logError("XmppManager", "own vCard: " + e.getMessage());
        }
    }

    /**
     * Keeps the JID here and in ChatManager in step and tells room listeners; called from the own
     * vCard load and from onStatusSent.
     */
    private static void setMyRoom(String roomJid) {
        myRoomJid = roomJid;
        ChatManager.getInstance().setMyRoomJid(roomJid);
        ChatManager.getInstance().notifyRoomsChanged();
    }

    public String getMyRoomJid() {
        return myRoomJid;
    }

    /** Asks for the project rooms (the MUC service's rooms) when the user has them. */
    public void refreshRooms() {
        if (ClientCommonApplication.getInstance().getSettings().isProjectRoomsAvailable()) {
            session().loadHostedRooms();
        }
    }

    private static void configure(ConnectionConfig config, AppSettings settings, int retryDelay, boolean aggregation) {
        String user = settings.getXmppUserName();
        String domain = settings.getXmppDomain();
        // A user name with '@' is split at its last '@': "u@d" with an empty domain gives user "u"
        // and domain "d"; with a domain set, only the user part is kept and the domain stays.
        if (user != null && user.contains("@")) {
            if (TextUtils.isEmpty(domain)) {
                domain = user.substring(user.lastIndexOf('@') + 1);
            }
            user = user.substring(0, user.lastIndexOf('@'));
        }
        config.setUser(user);
        config.setPassword(settings.getXmppPassword());
        config.setService(domain);
        // Without a host setting the domain doubles as the host to connect to.
        config.setHost(TextUtils.isEmpty(settings.getXmppHost()) ? domain : settings.getXmppHost());
        config.setPort(settings.getXmppPort());
        config.setResource(settings.getXmppResource());
        config.setSelfSignedCertificateEnabled(settings.isSelfSignedCertificateEnabled());
        // The retry delay passed to login becomes the connection timeout.
        config.setTimeout(retryDelay);
        config.setAggregationSupported(aggregation);
        config.setMyRoomEnabled(settings.isMyRoomAvailable());
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // The product id is the app name and version name, separated by a space.
        config.setProdId(app.getString(R.string.app_name) + " " + VersionInfo.getVersionName(app));
        // First and last name go with the own presence (userinfo extension).
        UserProfileData profile = app.getUserProfileData();
        config.setFirstName(profile.getFirstName());
        config.setLastName(profile.getLastName());
    }

    /** Logs out; the session reports onDisconnected to the state machine. */
    public void disconnect() {
        // Aggregation is read from the config the last login filled, so UMS presence is withdrawn
        // under the same condition it was pushed.
        if (clientInfo().getConfig().isAggregationSupported()) {
            updateSuperPresence(clientInfo().getConfig(), false);
        }
        session().disconnect();
    }

    /**
     * With presence aggregation UMS makes the presence the contacts see: the show and free text of
     * this resource are sent to it, or taken back.
     */
    private static void updateSuperPresence(ConnectionConfig config, boolean online) {
        // The resource keys the UMS entries; an empty one falls back to "android" both when
        // setting and when deleting, so both reach the same entry.
        String resource = TextUtils.isEmpty(config.getResource()) ? "android" : config.getResource();
        try {
            UmsManager ums = ClientCommonApplication.getInstance().getUmsProvider().getUmsManager();
            // With no UMS manager nothing is sent or deleted.
            if (ums == null) {
                return;
            }
            if (online) {
                // PresenceManager's codes (0 available, 1 away, 2 busy) as UMS's shows (away, dnd, available).
                int status = ClientCommonApplication.getInstance().getPresenceManager().getStatus();
                // Worked: status 1 sends 0, status 2 sends 1, and 0 or any other value sends 2.
                ums.setShow(resource, status == 1 ? 0 : status == 2 ? 1 : 2, 0, null);
                ums.setFreeText(resource, config.getFreeText(), null);
            } else {
                ums.deleteShow(resource, null);
                ums.deleteFreeText(resource, null);
            }
        } catch (Exception e) {
            Logger.logException("XmppManager", "super-presence", e);
        }
    }

    /** Forgets what belonged to the ended session. */
    public void cleanup() {
        // Pending guest queries and the My Room JID belong to the ended session; room listeners
        // are told so their lists drop them.
        ChatManager.getInstance().getPendingGuests().clear();
        ChatManager.getInstance().notifyRoomsChanged();
        myRoomJid = null;
    }

    /** Idle login (back in the foreground): the connection state machine resumes. */
    public void login() {
        // Unlike the four-argument login, this only tells the connection manager the app resumed;
        // it does not call the session itself.
        ClientCommonApplication.getInstance().getConnectionManager().onAppResumed();
    }

    /** Idle logout (in the background or screen off, nothing active): the state machine stops. */
    public void logout() {
        ClientCommonApplication.getInstance().getConnectionManager().onAppStopped();
    }

    public boolean isConnected() {
        return session().isConnected();
    }

    /** Own bare JID, or null before chat is configured. */
    public String getUserId() {
        ConnectionConfig config = clientInfo().getConfig();
        // getJid is used only when a user name is set; an empty or null name returns null.
        return TextUtils.isEmpty(config.getUser()) ? null : config.getJid();
    }

    public void onScreenOn() {
        sendMobileMode(false);
    }

    public void onScreenOff() {
        sendMobileMode(true);
    }

    private void sendMobileMode(boolean enabled) {
        // Nothing is sent while disconnected, so a screen change during an outage is not replayed
        // later.
        if (isConnected()) {
            MobileModeIq iq = new MobileModeIq();
            iq.setType(IQ.Type.SET);
            iq.setEnabled(enabled);
            session().send(iq);
        }
    }

    /** Joins the room now, or once XMPP is connected again (a pushed join arrives while it is down). */
    public void joinGroupChat(final GuestQueryIq guest) {
        // The guest is captured and used when the action runs, which may be after a reconnect; no
        // participants are invited.
        ChatManager.getInstance().runWhenConnected(new ActionListener() {
            @Override
            public void onAction() {
                session().joinOrCreateRoom(guest.getRoomId(), null);
            }
        });
    }

    public void acceptGuest(GuestQueryIq guest) {
        // Accept answers status 1 as an IQ result, decline status 2 as an IQ error, both to the
        // sender of the query.
        answerGuest(guest, 1, IQ.Type.RESULT);
    }

    public void declineGuest(GuestQueryIq guest) {
        answerGuest(guest, 2, IQ.Type.ERROR);
    }

    private void answerGuest(GuestQueryIq guest, int status, IQ.Type type) {
        // Removed from the pending list before answering, and the received IQ itself is reused as
        // the reply by addressing it back to its sender.
        ChatManager.getInstance().getPendingGuests().remove(guest);
        guest.setStatus(status);
        guest.setType(type);
        guest.setTo(guest.getFrom());
        session().send(guest);
        ChatManager.getInstance().notifyRoomsChanged();
    }

    public void startGroupChat(String roomName, ArrayList<String> participants) {
        // An empty or null name makes the session pick a unique room; otherwise the named room is
        // joined or created with the participants.
        if (TextUtils.isEmpty(roomName)) {
            session().startUniqueRoom(participants);
        } else {
            session().joinOrCreateRoom(roomName, participants);
        }
    }

    public void joinRoom(String roomJid) {
        session().joinOrCreateRoom(roomJid, null);
    }

    public void acceptRoomInvite(String roomJid) {
        // Accepting is the same join as joinRoom; declining instead goes through the session with
        // the inviter.
        joinRoom(roomJid);
    }

    public void declineRoomInvite(String roomJid, String inviter) {
        session().declineRoomInvite(roomJid, inviter);
    }

    public void subscribe(String jid) {
        session().subscribe(jid);
    }

    public void unsubscribe(String jid) {
        session().unsubscribe(jid);
    }

    /** Accepts and subscribes back, so both sides see each other. */
    public void acceptSubscription(String jid) {
        session().acceptSubscription(jid);
        // The incoming request is approved first, then an own request is sent.
        session().subscribe(jid);
    }

    public void declineSubscription(String jid) {
        session().declineSubscription(jid);
    }

    public void addBuddy(XmppContact contact) {
        session().addUser(contact.getJid(), contact.getLabel());
    }

    public void removeFromAddressBook(Contact contact, ExtendedContactStore addressBook) {
        // Removed from the local book first, then queued with the sync scheduler for the same
        // book.
        addressBook.removeContact(contact);
        clientInfo().getContactSyncScheduler().queueContactRemove(contact, addressBook);
    }

    public void saveFavorites(ContactGroup favorites, ExtendedContactStore addressBook) {
        clientInfo().getContactSyncScheduler().queueGroupAdd(favorites, addressBook);
    }

    /**
     * Carries the ReconnectManager of one login into the session's state callbacks.
     */
    private static final class StateBridge implements XmppSession.StateListener {
        private final ReconnectManager listener;

        StateBridge(ReconnectManager listener) {
            this.listener = listener;
        }

        @Override
        public void onConnectionLost() {
            listener.onConnectionLost();
        }

        @Override
        public void onDisconnected() {
            listener.onDisconnected();
        }
    }

    private static final class InviteBridge implements XmppSession.InviteListener {
        @Override
        public void onSubscriptionRequest(String jid) {
            // The requester's JID fills both arguments; the request carries nothing else here.
            INVITES.addInvite(jid, jid);
        }

        @Override
        public void onRoomInvite(String roomJid, String fromJid, String password) {
            // The sender's JID also stands in as the inviter's name.
            handleMucInvite(roomJid, fromJid, fromJid, password);
        }
    }

    /** Hands session events to the chat and contact managers. */
    private static final class SessionEvents implements SessionListener {
        @Override
        public void onGuestQueryResult(GuestQueryIq guestQuery) {
            ChatManager.getInstance().addPendingGuest(guestQuery);
        }

        @Override
        public void onStatusReceived(Room room) {
            ChatManager.getInstance().onRoomChanged(room);
        }

        @Override
        public void onAddressBookChanged(ExtendedContactStore addressBook) {
            // The new book is stored before refreshContacts, which then notifies the contact
            // manager's listeners.
            clientInfo().setAddressBook(addressBook);
            ClientCommonApplication.getInstance().getContactManager().refreshContacts();
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onConferenceReceived(ExtendedContactStore contactStore) {
        }

        @Override
        public void onError(Exception exception) {
        }

        @Override
        public void onPresenceUpdated(String cpePresenceType, String currentState, int duration) {
        }

        @Override
        public void onMessageReceived(String from, String body, String account) {
            ChatManager.getInstance().onMessageReceived(from, body, account);
        }

        @Override
        public void onToggleChanged(String account, boolean isEnable) {
            // The flag goes straight to ChatManager.onRoomJoinFailed; the account is ignored.
            ChatManager.getInstance().onRoomJoinFailed(isEnable);
        }

        @Override
        public void onFileUploaded(String name, byte[] data, String type, ConferenceNumber conferenceNumber) {
        }

        @Override
        public void onListReceived(ArrayList<ContactInfo> contacts) {
        }

        @Override
        public void onStateChanged(boolean state) {
        }

        @Override
        public void onStatusSent(Room room) {
            // Each sent room status makes that room My Room, here and in ChatManager.
            setMyRoom(room.getRoomJid());
        }

        @Override
        public void onRulesLoaded(ArrayList<PresenceRule> rules) {
        }

        @Override
        public void onRosterChanged(Collection<HostedRoom> entries) {
            ChatManager.getInstance().setHostedRooms(entries);
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onReconnecting() {
        }

        @Override
        public void onClosed() {
        }

        @Override
        public void onCleared() {
        }

        @Override
        public void onClearedFor(String id) {
        }
    }
}
