package com.belrito.android.common.chat;

import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.belrito.xmpp.android.iq.Room;
import com.belrito.xmpp.android.iq.XmppSession;

import java.util.ArrayList;
import java.util.Iterator;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

/**
 * Group chat in a multi-user room; the id is the room JID.
 */
public final class GroupChatBean extends ChatBean {

    private static final String TAG = Logger.getClassTag(GroupChatBean.class);

    private final Room room;

    GroupChatBean(Room room) {
        super(room.getRoomJid(), 2, room.getRoomName());
        this.room = room;
    }

    public Room getRoom() {
        return room;
    }

    /**
     * Bare JIDs of the room's occupants whose real JID the room shows, without the own one.
     */
    public ArrayList<String> getBuddies() {
        ArrayList<String> buddies = new ArrayList<String>();
        MultiUserChat chat = room.getChat();
        if (chat != null && chat.isJoined()) {
            String own = ownJid();
            Iterator<String> occupants = chat.getOccupants();
            while (occupants.hasNext()) {
                Occupant occupant = chat.getOccupant(occupants.next());
                if (occupant != null && occupant.getJid() != null) {
                    String jid = StringUtils.parseBareAddress(occupant.getJid());
                    if (!jid.equalsIgnoreCase(own) && !buddies.contains(jid)) {
                        buddies.add(jid);
                    }
                }
            }
        }
        return buddies;
    }

    /**
     * A personal room: its JID carries "-myroom-", as the rooms the session creates for users.
     */
    public boolean isUserRoom() {
        return getId() != null && getId().contains("-myroom-");
    }

    /**
     * A persistent room that is nobody's personal room.
     */
    public boolean isPublicRoom() {
        return "persistent_room_type".equals(room.getRoomType()) && !isUserRoom();
    }

    /**
     * Joins the room under the own JID as nickname, with the session's room history; failures
     * are logged.
     */
    public void join() {
        MultiUserChat chat = room.getChat();
        if (chat != null && !chat.isJoined()) {
            try {
                chat.join(ownJid(), null, session().roomHistory(),
                        SmackConfiguration.getPacketReplyTimeout());
            } catch (Exception e) {
                Logger.logException(TAG, "join " + getId(), e);
            }
        }
    }

    /** Leaves the room joined on the live connection; a lost connection's room has nothing to leave. */
    public void leave() {
        MultiUserChat chat = room.getChat();
        if (chat != null && chat.isJoined() && session().isLive(chat)) {
            chat.leave();
        }
    }

    private static String ownJid() {
        return ClientInfo.getInstance(ClientCommonApplication.getInstance()).getAccount().getJid();
    }

    private static XmppSession session() {
        return ClientInfo.getInstance(ClientCommonApplication.getInstance()).getSessionManager();
    }
}
