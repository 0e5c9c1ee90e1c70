package com.belrito.android.common.chat;

import android.os.Handler;
import android.os.Looper;

import com.belrito.android.common.callbacks.ActionListener;
import com.belrito.android.common.callbacks.ErrorTextListener;
import com.belrito.android.common.callbacks.ObserverRegistry;
import com.belrito.android.common.callbacks.ServiceResultListener;
import com.belrito.android.common.callbacks.SessionListener;
import com.belrito.android.contacts.ActiveChatState;
import com.belrito.android.contacts.ComposingChatState;
import com.belrito.android.contacts.GuestListener;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.log.Logger;
import com.belrito.android.util.AppUtils;
import com.belrito.ums.UmsManager;
import com.belrito.xmpp.android.database.ChatDatabase;
import com.belrito.xmpp.android.database.ChatMessage;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedContactStore;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.belrito.xmpp.android.iq.GuestQueryIq;
import com.belrito.xmpp.android.iq.Room;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Holds the open conversations (contact chats and rooms), the current one, their unread state and
 * their stored messages (ChatDatabase, opened on first use), and tells the UI when they change.
 * CCA hands it out as the chat service and the message store.
 */
public final class ChatManager {

    private static final String TAG = Logger.getClassTag(ChatManager.class);

    /** ChatDatabase's read flag value. */
    private static final int READ = 2;

    /** Namespace of the screen sharing reports of chats and rooms. */
    public static final String SHARING_NAMESPACE = "urn:xmpp:belrito:uss";

    private static ChatManager instance;

    private final CopyOnWriteArrayList<ChatBean> chats = new CopyOnWriteArrayList<ChatBean>();
    private final ArrayList<GroupChatBean> pendingChats = new ArrayList<GroupChatBean>();
    private final Stack<GuestQueryIq> pendingGuests = new Stack<GuestQueryIq>();
    private final CopyOnWriteArrayList<HostedRoom> hostedRooms = new CopyOnWriteArrayList<HostedRoom>();
    private final Set<String> notifiedChats = Collections.synchronizedSet(new HashSet<String>());
    private final ArrayList<ActionListener> connectedActions = new ArrayList<ActionListener>();
    private final CopyOnWriteArrayList<ObserverRegistry> listeners = new CopyOnWriteArrayList<ObserverRegistry>();
    private volatile SessionListener chatListener;
    private volatile ChatBean currentChat;
    private volatile String myRoomJid;
    private ChatDatabase store;
    private volatile long lastSync;
    /** Counts sign-outs, so a sync answered after its session ended is dropped. */
    private volatile int logouts;

    private ChatManager() {
    }

    public static synchronized ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    // ---- listeners

    public void addListener(ObserverRegistry listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(ObserverRegistry listener) {
        listeners.remove(listener);
    }

    public void setChatListener(SessionListener listener) {
        chatListener = listener;
    }

    public void removeChatListener(SessionListener listener) {
        if (chatListener == listener) {
            chatListener = null;
        }
    }

    // ---- chats

    public List<ChatBean> getChats() {
        return new ArrayList<ChatBean>(chats);
    }

    public ChatBean getChatBySessionId(String id) {
        if (id != null) {
            for (ChatBean chat : chats) {
                if (id.equalsIgnoreCase(chat.getId())) {
                    return chat;
                }
            }
        }
        return null;
    }

    /**
     * The chat with the contact, created when there is none yet; null for a contact without JID.
     */
    public ChatBean getChat(XmppContact contact) {
        String jid = contact.getJid();
        if (jid == null || jid.length() == 0) {
            return null;
        }
        synchronized (chats) {
            ChatBean chat = getChatBySessionId(jid);
            if (chat == null) {
                chat = new ContactChatBean(jid, contact.getLabel());
                chats.add(chat);
                notifyChatListChanged();
            }
            return chat;
        }
    }

    /**
     * The group chat of the room, created when the room is new.
     */
    public GroupChatBean getGroupChat(Room room) {
        synchronized (chats) {
            ChatBean chat = getChatBySessionId(room.getRoomJid());
            if (chat instanceof GroupChatBean) {
                // A room joined again on a new connection comes with its new MultiUserChat.
                GroupChatBean group = (GroupChatBean) chat;
                if (room.getChat() != null && room.getChat() != group.getRoom().getChat()) {
                    group.getRoom().setChat(room.getChat());
                    listenToRoom(group);
                }
                return group;
            }
            GroupChatBean group = new GroupChatBean(room);
            chats.add(group);
            listenToRoom(group);
            notifyChatListChanged();
            return group;
        }
    }

    public ChatBean getCurrentChat() {
        return currentChat;
    }

    public void setCurrentChat(ChatBean chat) {
        currentChat = chat;
    }

    public boolean isCurrentChat(ChatBean chat) {
        return chat != null && chat == currentChat;
    }

    /**
     * A chat is open or a room is joined.
     */
    public boolean hasActiveSession() {
        if (currentChat != null) {
            return true;
        }
        for (ChatBean chat : chats) {
            if (chat instanceof GroupChatBean && isJoined((GroupChatBean) chat)) {
                return true;
            }
        }
        return false;
    }

    public void removeChat(ChatBean chat) {
        if (chat == currentChat) {
            currentChat = null;
        }
        if (chats.remove(chat)) {
            notifyChatListChanged();
        }
    }

    public void removeGroupChat(ChatBean chat) {
        synchronized (pendingChats) {
            pendingChats.remove(chat);
        }
        removeChat(chat);
    }

    /**
     * Closes the conversation with the JID (e.g. after the contact was deleted).
     */
    public void closeChat(String jid) {
        closeChatSession(jid);
        ChatBean chat = getChatBySessionId(jid);
        if (chat != null) {
            removeChat(chat);
        }
    }

    /**
     * Ends the conversation session: its notification goes away; the chat itself stays listed.
     */
    public void closeChatSession(String id) {
        if (notifiedChats.remove(id)) {
            ClientCommonApplication.getInstance().getChatNotifier().cancelNotification(id);
        }
    }

    public void addNotifiedChat(String id) {
        notifiedChats.add(id);
    }

    // ---- rooms

    /**
     * Asks the XMPP session for a new room with the participants; the room arrives through
     * onRoomChanged.
     */
    public void startGroupChat(String roomName, ArrayList<String> participants) {
        ClientCommonApplication.getInstance().getXmppManager().startGroupChat(roomName, participants);
    }

    /**
     * Leaves the room of the group chat with this room JID.
     */
    public void closeRoom(String roomJid) {
        ChatBean chat = getChatBySessionId(roomJid);
        if (chat instanceof GroupChatBean) {
            ((GroupChatBean) chat).leave();
        }
    }

    /**
     * Called by the XMPP side when a room is ready; the listeners open or join it.
     */
    public void onRoomChanged(Room room) {
        for (ObserverRegistry listener : listeners) {
            listener.onRoomChanged(room);
        }
        notifyRoomsChanged();
    }

    /** A room join failed (restricted: the room is private); the screens that show errors hear it. */
    public void onRoomJoinFailed(boolean restricted) {
        for (ObserverRegistry listener : listeners) {
            if (listener instanceof ErrorTextListener) {
                ((ErrorTextListener) listener).onGroupChatJoinFailed(restricted);
            }
        }
    }

    /** The project rooms: the rooms the MUC service lists. */
    public List<HostedRoom> getHostedRooms() {
        return new ArrayList<HostedRoom>(hostedRooms);
    }

    public void setHostedRooms(Collection<HostedRoom> rooms) {
        hostedRooms.clear();
        hostedRooms.addAll(rooms);
        notifyRoomsChanged();
    }

    /** A guest knocking at the own room (on the session's thread) waits on the main thread's stack. */
    public void addPendingGuest(final GuestQueryIq guest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!pendingGuests.contains(guest)) {
                    pendingGuests.push(guest);
                }
                notifyRoomsChanged();
            }
        });
    }

    /** Rooms or guests changed: the listeners that show them (GuestListener) hear it on the main thread. */
    public void notifyRoomsChanged() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ObserverRegistry listener : listeners) {
                    if (listener instanceof GuestListener) {
                        ((GuestListener) listener).onRoomsRefreshed();
                    }
                }
            }
        });
    }

    /**
     * Rooms to join again when they are ready (left by a lost connection).
     */
    public ArrayList<GroupChatBean> getPendingChats() {
        synchronized (pendingChats) {
            return new ArrayList<GroupChatBean>(pendingChats);
        }
    }

    public void removePendingChat(GroupChatBean chat) {
        synchronized (pendingChats) {
            pendingChats.remove(chat);
        }
    }

    /**
     * Live stack of guests waiting to enter the own room; addPendingGuest pushes them, the answers
     * (XmppManager) take them off.
     */
    public Stack<GuestQueryIq> getPendingGuests() {
        return pendingGuests;
    }

    public String getMyRoomJid() {
        return myRoomJid;
    }

    public void setMyRoomJid(String jid) {
        myRoomJid = jid;
    }

    public boolean isMyRoomJoined() {
        ChatBean chat = getChatBySessionId(myRoomJid);
        return chat instanceof GroupChatBean && isJoined((GroupChatBean) chat);
    }

    /**
     * The only caller publishes a group removal: it is queued for the next address book upload.
     */
    public void publishAddressBook(ContactGroup group, ExtendedContactStore addressBook) {
        ClientInfo.getInstance(ClientCommonApplication.getInstance()).getContactSyncScheduler()
                .queueGroupRemove(group, addressBook);
    }

    // ---- messages and unread state

    /**
     * Sends the text to the chat's contact with the active chat state and keeps it in the store.
     */
    public void sendMessage(ChatBean chat, String text) {
        if (chat instanceof GroupChatBean) {
            sendToRoom((GroupChatBean) chat, text);
            return;
        }
        Message message = new Message(chat.getId(), Message.Type.chat);
        message.setBody(text);
        message.addExtension(new ActiveChatState());
        ClientInfo.getInstance(ClientCommonApplication.getInstance()).getSessionManager().send(message);
        keepMessage(chat, message.getPacketID(), text, false, loginName());
        notifyChatChanged(chat);
    }

    /** Says the line in the room; the room sends it back, and so it is stored and shown. */
    private void sendToRoom(GroupChatBean chat, String text) {
        try {
            chat.getRoom().getChat().sendMessage(text);
        } catch (Exception e) {
            Logger.logException(TAG, "send to " + chat.getId(), e);
        }
    }

    /**
     * Tells the chat's contact that the user is typing.
     */
    public void sendComposing(ChatBean chat) {
        Message message = new Message(chat.getId(), Message.Type.chat);
        message.addExtension(new ComposingChatState());
        ClientInfo.getInstance(ClientCommonApplication.getInstance()).getSessionManager().send(message);
    }

    /**
     * A chat message of the XMPP session (on its thread): on the main thread it is kept in the
     * account's store as unread, in the chat with the sender (opened when there is none), and the
     * notification center is told. Its id is the session's, so that UMS's read marks and change
     * log name it.
     */
    public void onMessageReceived(final String from, final String body, final String account) {
        final String msgId = ClientInfo.getInstance(ClientCommonApplication.getInstance()).getSessionManager().getReceivedMessageId();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ChatBean chat = getChat(ClientCommonApplication.getInstance().getContactManager().getContact(from));
                keepMessage(chat, msgId, body, true, account);
                refresh();
                ClientCommonApplication.getInstance().getNotificationHelper().notifyMessageArrived(chat);
            }
        });
    }

    /**
     * Number of chats with unread messages.
     */
    public int getUnreadCount() {
        int count = 0;
        for (ChatBean chat : chats) {
            if (chat.getUnreadCount() > 0) {
                count++;
            }
        }
        return count;
    }

    public List<ChatMessage> getMessages(ChatBean chat) {
        return chat instanceof GroupChatBean ? getGroupChatMessages(chat) : getContactChatMessages(chat);
    }

    /**
     * Stored messages of a contact chat within the retention time, oldest first.
     */
    public List<ChatMessage> getContactChatMessages(ChatBean chat) {
        ChatDatabase db = store();
        if (db == null) {
            return new ArrayList<ChatMessage>();
        }
        return db.getRetainedUserMessages(loginName(), chat.getId(), retentionDays());
    }

    /**
     * Stored messages of a room: unread ones and those within the retention time, oldest first.
     */
    public List<ChatMessage> getGroupChatMessages(ChatBean chat) {
        ChatDatabase db = store();
        if (db == null) {
            return new ArrayList<ChatMessage>();
        }
        return db.getRetainedRoomMessages(loginName(), chat.getId(), retentionDays());
    }

    public void markContactMessagesRead(String jid, List<ChatMessage> messages) {
        markMessagesRead(messages, false);
    }

    public void markGroupMessagesRead(String roomJid, List<ChatMessage> messages) {
        markMessagesRead(messages, true);
    }

    /**
     * Marks every stored message of the chat read, clears its unread count and cancels its notification.
     */
    public void markChatRead(String id) {
        closeChatSession(id);
        ChatBean chat = getChatBySessionId(id);
        ChatDatabase db = store();
        if (db != null) {
            if (chat instanceof GroupChatBean) {
                db.markRoomMessagesRead(loginName(), id);
            } else {
                sendReadMarks(id, db.markUserMessagesRead(loginName(), id));
            }
        }
        if (chat != null && chat.getUnreadCount() != 0) {
            chat.setUnreadCount(0);
            notifyChatChanged(chat);
        }
    }

    public void markAllMessagesAsRead() {
        for (ChatBean chat : chats) {
            markChatRead(chat.getId());
        }
    }

    /**
     * Marks one stored message read (as read elsewhere, e.g. on another device).
     */
    public void markMessageAsRead(String messageId) {
        ChatDatabase db = store();
        if (db != null) {
            db.markMessageRead(loginName(), messageId);
            db.markRoomMessageRead(loginName(), messageId);
            refresh();
        }
    }

    /**
     * Makes the chat count as unread although it was shown (it changed while not in view).
     */
    public void markUnread(String id) {
        ChatBean chat = getChatBySessionId(id);
        if (chat != null && chat.getUnreadCount() == 0) {
            chat.setUnreadCount(1);
            notifyChatChanged(chat);
        }
    }

    /**
     * Re-reads unread counts and last messages of the chats from the store.
     */
    public void refresh() {
        boolean changed = false;
        for (ChatBean chat : chats) {
            List<ChatMessage> messages = getMessages(chat);
            int unread = 0;
            for (ChatMessage message : messages) {
                if (message.isReceived() && message.getReadFlag() != READ) {
                    unread++;
                }
            }
            if (!messages.isEmpty()) {
                ChatMessage last = messages.get(messages.size() - 1);
                chat.setLastMessage(last.getMessage(), last.getArchivedTime());
            }
            if (unread != chat.getUnreadCount()) {
                chat.setUnreadCount(unread);
                changed = true;
            }
        }
        if (changed) {
            notifyChatsChanged();
        }
    }

    public void refreshConversations() {
        refresh();
        notifyChatListChanged();
    }

    /**
     * Fetches the server's message change log since the last sync (at first, the retention time)
     * into the store, then reads the store again.
     */
    public void syncMessages() {
        try {
            UmsManager ums = ClientCommonApplication.getInstance().getUmsProvider().getUmsManager();
            long since = lastSync != 0 ? lastSync : ChatDatabase.retentionCutoff(retentionDays());
            final int session = logouts;
            if (ums != null && ums.getMessageChangeLog(AppUtils.getDeviceIdentity(), since, new UmsManager.ResultCallback() {
                @Override
                public void onResult(final int result, UmsManager.Status status, final Object messages) {
                    // The chat listeners are screens: they hear of it on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (session != logouts) {
                                return;
                            }
                            List<ChatBean> arrived = result == 0
                                    ? storeChangeLog((List<UmsManager.Message2>) messages) : new ArrayList<ChatBean>();
                            refresh();
                            for (ChatBean chat : arrived) {
                                ClientCommonApplication.getInstance().getNotificationHelper().notifyMessageArrived(chat);
                            }
                        }
                    });
                }
            })) {
                return;
            }
        } catch (Exception e) {
            Logger.logException(TAG, "message sync", e);
        }
        refresh();
    }

    /**
     * New contact chat messages are stored and their chats opened; stored ones read elsewhere are
     * marked read. Returns the chats with new unread messages, which are notified.
     */
    private List<ChatBean> storeChangeLog(List<UmsManager.Message2> messages) {
        List<ChatBean> arrived = new ArrayList<ChatBean>();
        ChatDatabase db = store();
        for (UmsManager.Message2 m : messages) {
            lastSync = Math.max(lastSync, m.getSortTime());
            if (db == null || !"chat".equals(m.messageType) || m.body == null) {
                continue;
            }
            if (db.hasMessage(loginName(), m.msgId)) {
                if (m.read) {
                    db.markMessageRead(loginName(), m.msgId);
                }
                continue;
            }
            String jid = m.isSender ? m.recipient : m.sender;
            ChatMessage message = new ChatMessage();
            message.setUserId(jid);
            message.setReceived(!m.isSender);
            message.setMessage(m.body);
            message.setMsgId(m.msgId);
            message.setArchivedTime(m.stamp);
            message.setReadFlag(m.read || m.isSender ? READ : 0);
            db.insertMessage(loginName(), message);
            ChatBean chat = getChat(ClientCommonApplication.getInstance().getContactManager().getContact(jid));
            if (message.getReadFlag() != READ && !arrived.contains(chat)) {
                arrived.add(chat);
            }
        }
        return arrived;
    }

    /**
     * Tells the server which messages of the contact were read here.
     */
    private void sendReadMarks(String jid, List<String> msgIds) {
        try {
            UmsManager ums = ClientCommonApplication.getInstance().getUmsProvider().getUmsManager();
            if (ums != null && !msgIds.isEmpty()) {
                ums.markMessagesAsRead(AppUtils.getDeviceIdentity(), jid, msgIds, null);
            }
        } catch (Exception e) {
            Logger.logException(TAG, "read marks", e);
        }
    }

    /**
     * Unread counts changed: badges and chat list are updated.
     */
    public void notifyChatsChanged() {
        ClientCommonApplication.getInstance().getNotificationHelper().notifyMessageRead();
        notifyChatListChanged();
    }

    public void notifyForeground() {
        notifyChatsChanged();
    }

    public void onSharingEnded(ChatBean chat) {
        ClientCommonApplication.getInstance().getNotificationHelper().notifyChatUpdated(chat);
    }

    /**
     * Hears the screen sharing that chats and rooms report on the connection: a message with
     * &lt;uss xmlns="urn:xmpp:belrito:uss"&gt; and url, port and room in it while a share is
     * active, without url when it has ended.
     */
    public void listenForSharing(XMPPConnection connection) {
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                onSharingReported((Message) packet);
            }
        }, new AndFilter(new PacketTypeFilter(Message.class), new PacketExtensionFilter("uss", SHARING_NAMESPACE)));
    }

    /**
     * On the main thread: an active share becomes the sharing info of the contact chat (opened when
     * there is none) or of the joined room, and the screens hear of it (ServiceResultListener);
     * when the share has ended, its viewer stops and the info goes.
     */
    private void onSharingReported(final Message message) {
        final DefaultPacketExtension uss = (DefaultPacketExtension) message.getExtension("uss", SHARING_NAMESPACE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String from = StringUtils.parseBareAddress(message.getFrom());
                ChatBean chat = message.getType() == Message.Type.groupchat ? getChatBySessionId(from)
                        : getChat(ClientCommonApplication.getInstance().getContactManager().getContact(from));
                if (chat == null) {
                    return;
                }
                if (uss.getValue("url") != null) {
                    try {
                        chat.setSharingInfo(new ConnectionInfo(uss.getValue("url"),
                                Integer.parseInt(uss.getValue("port")), uss.getValue("room")));
                    } catch (NumberFormatException e) {
                        Logger.logError(TAG, "[screen-sharing] bad port from " + from);
                        return;
                    }
                    for (ObserverRegistry listener : listeners) {
                        if (listener instanceof ServiceResultListener) {
                            ((ServiceResultListener) listener).onXsiError(chat);
                        }
                    }
                } else if (chat.isSharingAvailable()) {
                    ClientCommonApplication.getInstance().getUssClient().stop(chat.getSharingInfo().getRoomId());
                    chat.clearSharingInfo();
                }
            }
        });
    }

    // ---- connection life cycle

    /**
     * Runs the action now when XMPP is connected, otherwise once it connects.
     */
    public void runWhenConnected(ActionListener action) {
        if (ClientCommonApplication.getInstance().isXmppConnected()) {
            action.onAction();
        } else {
            synchronized (connectedActions) {
                connectedActions.add(action);
            }
        }
    }

    public void onConnected() {
        ArrayList<ActionListener> actions;
        synchronized (connectedActions) {
            actions = new ArrayList<ActionListener>(connectedActions);
            connectedActions.clear();
        }
        for (ActionListener action : actions) {
            action.onAction();
        }
        // The rooms held when the connection was lost are joined again; when each is reported,
        // MainActivity takes it out of the pending chats.
        for (GroupChatBean chat : getPendingChats()) {
            ClientCommonApplication.getInstance().getXmppManager().joinRoom(chat.getId());
        }
        notifyConnectionChanged();
    }

    public void onConnectionLost() {
        holdJoinedRooms();
    }

    public void onDisconnected() {
        holdJoinedRooms();
    }

    public void onConnectionStateChanged() {
        notifyConnectionChanged();
    }

    /**
     * Forgets every chat, room, guest and notification of the account that logged out.
     */
    public void onLogout() {
        for (String id : new ArrayList<String>(notifiedChats)) {
            closeChatSession(id);
        }
        chats.clear();
        synchronized (pendingChats) {
            pendingChats.clear();
        }
        synchronized (connectedActions) {
            connectedActions.clear();
        }
        pendingGuests.clear();
        hostedRooms.clear();
        currentChat = null;
        myRoomJid = null;
        lastSync = 0;
        logouts++;
        synchronized (this) {
            store = null;
        }
        notifyConnectionChanged();
    }

    // ---- helpers

    /**
     * Stores what is said in the room from now on, the own lines too (the room sends them back),
     * and tells the views, on the main thread.
     */
    private void listenToRoom(final GroupChatBean chat) {
        MultiUserChat room = chat.getRoom().getChat();
        if (room == null) {
            return;
        }
        final Handler mainThread = new Handler(Looper.getMainLooper());
        room.addMessageListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                final Message message = (Message) packet;
                if (message.getBody() != null) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            addRoomMessage(chat, message);
                        }
                    });
                }
            }
        });
    }

    private void addRoomMessage(GroupChatBean chat, Message message) {
        String sender = StringUtils.parseResource(message.getFrom());
        ChatMessage stored = new ChatMessage();
        stored.setUserId(sender);
        // The rooms are joined with the own JID as nickname.
        stored.setReceived(!sender.equalsIgnoreCase(
                ClientInfo.getInstance(ClientCommonApplication.getInstance()).getAccount().getJid()));
        stored.setMessage(message.getBody());
        stored.setMsgId(message.getPacketID());
        stored.setArchivedTime(System.currentTimeMillis());
        stored.setReadFlag(stored.isReceived() ? 0 : READ);
        ChatDatabase db = store();
        if (db != null) {
            db.insertRoomMessage(loginName(), stored, chat.getId());
        }
        chat.setLastMessage(stored.getMessage(), stored.getArchivedTime());
        ClientCommonApplication.getInstance().getNotificationHelper().notifyChatUpdated(chat);
    }

    /**
     * Joined rooms can't survive the connection: their chats wait to be joined again and the
     * chat listener closes their views.
     */
    private void holdJoinedRooms() {
        for (ChatBean chat : chats) {
            if (chat instanceof GroupChatBean && isJoined((GroupChatBean) chat)) {
                synchronized (pendingChats) {
                    if (!pendingChats.contains(chat)) {
                        pendingChats.add((GroupChatBean) chat);
                    }
                }
                SessionListener listener = chatListener;
                if (listener != null) {
                    listener.onSessionUpdated((GroupChatBean) chat);
                }
            }
        }
    }

    private static boolean isJoined(GroupChatBean chat) {
        return chat.getRoom().getChat() != null && chat.getRoom().getChat().isJoined();
    }

    private void markMessagesRead(List<ChatMessage> messages, boolean room) {
        ChatDatabase db = store();
        for (ChatMessage message : messages) {
            if (db != null) {
                if (room) {
                    db.markRoomMessageRead(loginName(), message.getMsgId());
                } else {
                    db.markMessageRead(loginName(), message.getMsgId());
                }
            }
            message.setReadFlag(READ);
        }
    }

    private void keepMessage(ChatBean chat, String msgId, String text, boolean received, String login) {
        ChatMessage message = new ChatMessage();
        message.setUserId(chat.getId());
        message.setMsgId(msgId);
        message.setMessage(text);
        message.setReceived(received);
        message.setArchivedTime(System.currentTimeMillis());
        message.setReadFlag(received ? 0 : READ);
        ChatDatabase db = store();
        if (db != null) {
            db.insertMessage(login, message);
        }
        chat.setLastMessage(text, message.getArchivedTime());
    }

    private void notifyChatChanged(ChatBean chat) {
        for (ObserverRegistry listener : listeners) {
            listener.updateChatInTab(chat);
        }
        ClientCommonApplication.getInstance().getNotificationHelper().notifyMessageRead();
    }

    private void notifyChatListChanged() {
        for (ObserverRegistry listener : listeners) {
            listener.reloadChatTab();
        }
    }

    private void notifyConnectionChanged() {
        for (ObserverRegistry listener : listeners) {
            listener.refreshChatAndRooms();
        }
    }

    /**
     * The encrypted message store, opened on first use; null (logged) when it can't be opened.
     */
    private synchronized ChatDatabase store() {
        if (store == null) {
            ClientCommonApplication app = ClientCommonApplication.getInstance();
            try {
                SQLiteDatabase.loadLibs(app);
                ChatDatabase db = new ChatDatabase(app);
                db.enableEncryption(ChatManager.class.getName());
                store = db.open();
            } catch (RuntimeException | UnsatisfiedLinkError e) {
                Logger.logException(TAG, "chat store unavailable", e);
            }
        }
        return store;
    }

    private static String loginName() {
        return ClientInfo.getInstance(ClientCommonApplication.getInstance()).getAccount().getLoginName();
    }

    private static int retentionDays() {
        return ClientCommonApplication.getInstance().getSettings().getHistoryRetentionDays();
    }
}
