/*
 * Joins a chat room on a worker thread, creating it when the join fails, then invites participants
 * and reports the room to the session. Each failure path reports through every session listener's
 * onToggleChanged and stops before any invitation is sent. On success a Room is built from the
 * chat, the room JID and whatever room info discovery returns. That Room is passed to
 * XmppSession.notifyRoomReady together with the connection config.
 */
package com.belrito.xmpp.android.iq;

import android.os.Looper;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.SmackConfiguration;

import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.b.session.ConnectionConfig;

    final class RoomJoinThread extends Thread
    {

    	final XmppSession session;
        final String roomName;
        /**
         * May be null, which skips invitations; entries are cast to String, and empty ones are
         * skipped.
         */
        final List participants;
      
        RoomJoinThread(XmppSession xmppsession, String s, List list)
        {
            super();
        	session = xmppsession;
            roomName = s;
            participants = list;
        }

        public final void run()
        {
            // Gives this worker thread its own Looper, which Android requires before a Handler is
            // created on it; loop() is not called here.
            Looper.prepare();
            
            ConnectionConfig connectionconfig = session.getConfig();
            
            /* Instantiate XMPP MultiUserChat object */
            org.jivesoftware.smackx.muc.MultiUserChat multiUserChat = session.chatFor(roomName);
            
            boolean isRestrictedRoom = false;
            
            try
            {
                /* Try to join the chat */
                session.joinRoom(multiUserChat, connectionconfig.getJid(), 
                		connectionconfig.getFirstName(), 
                		connectionconfig.getLastName(), SmackConfiguration.getPacketReplyTimeout());
            }
            catch(Exception joinException)
            {
                // An XMPP error code of 350 ends the thread at once: each listener hears
                // onToggleChanged(roomName, false) and no create attempt is made.
                if((joinException instanceof XMPPException) && ((XMPPException)joinException).getXMPPError() != null && ((XMPPException)joinException).getXMPPError().getCode() == 350)
                {
                    Iterator iterator = session.getListeners().getAll().iterator();
                    
                    while(iterator.hasNext())
                    {
                        SessionListener sessionlistener = (SessionListener)iterator.next();
                        sessionlistener.onToggleChanged(roomName, false);
                    }
                    return;
                }
                
                try
                {
                    Logger.logError("com.belrito.xmpp.android.service", joinException.getMessage());
                    // Any other join failure, including one with no XMPP error attached, falls
                    // back to creating the room; if that succeeds, the thread goes on to
                    // invitations as if the join had worked.
                    XmppSession.createRoom(connectionconfig, multiUserChat);
                }
                catch(Exception createException)
                {
                    Logger.logError("com.belrito.xmpp.android.service", createException.getMessage());
                    
                    // True only when the create error message contains
                    // "registration-required(407)"; any other message, or a null one, reports
                    // false to the listeners.
                    isRestrictedRoom = createException.getMessage() != null && createException.getMessage().contains("registration-required(407)");
                    
                    for(Iterator listenerIterator = session.getListeners().getAll().iterator(); listenerIterator.hasNext();)
                    {
                        SessionListener listener = (SessionListener)listenerIterator.next();
                        listener.onToggleChanged(roomName, isRestrictedRoom);
                    }

                    return;
                }
                
            }
            
            if(participants != null)
            {
                Iterator participantIterator = participants.iterator();
                while(participantIterator.hasNext()) 
                {
                    String s = (String)participantIterator.next();
                    if(!TextUtils.isEmpty(s))
                    {
                    	/* Instantiate GroupChatInvitation packet */
                    	GroupChatInvitation invitation = new GroupChatInvitation(multiUserChat.getRoom());
                        
                        // Each invitation is a separate message addressed to the participant,
                        // carrying a GroupChatInvitation for this room; a send failure is ignored
                        // so the remaining participants are still invited.
                        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(s);
                        
                        message.addExtension(invitation);
                        try
                        {
                        	/* Send the invitation message via XMPP stack */
                            multiUserChat.sendMessage(message);
                        }
                        catch(Exception ignored)
                        {
                        }
                     }
               }
            }
               
            // Get room info:
            org.jivesoftware.smackx.muc.RoomInfo roomInfo = null;
            try
            {
                 roomInfo = org.jivesoftware.smackx.muc.MultiUserChat.getRoomInfo(session.connection, roomName);
            }
            catch(Exception infoException)
            {
                 // A discovery failure is only logged: roomInfo stays null, so the room is typed
                 // ad hoc and keeps no display name.
                 Logger.logException("com.belrito.xmpp.android.service", "Failed to retrieve room info! ", infoException);
            }
            
            // Create a Room Object:
            Room room = new Room();
            room.setChat(multiUserChat);
            room.setRoomJid(roomName);
            
            // Set some properties:
            if(roomInfo != null && roomInfo.isMembersOnly())
                room.setRoomType("members_only_room_type");
            else
            if(roomInfo != null && roomInfo.isPersistent())
                room.setRoomType("persistent_room_type");
            else
                room.setRoomType("add_hoc_room_type");
            
            // The type tests run in order, so a room that is both members-only and persistent is
            // typed members_only_room_type. The name comes from the room description and stays
            // null when the description is empty.
            if(roomInfo != null && !TextUtils.isEmpty(roomInfo.getDescription()))
                room.setRoomName(roomInfo.getDescription());
            
            XmppSession.notifyRoomReady(session, room, connectionconfig);
        }
    }

// END OF RoomJoinThread.java
