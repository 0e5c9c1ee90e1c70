/*
 * Creates a new room on a worker thread, invites the given participants to it, and reports it to
 * the session as an ad hoc room. Unlike the join flow there is no join attempt and no room info
 * lookup, so the Room never gets a display name. Any exception from creating the room or walking
 * the list stops the thread after notifying every listener.
 */
package com.belrito.xmpp.android.iq;

import android.os.Looper;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smackx.GroupChatInvitation;

import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.b.session.ConnectionConfig;

    final class UniqueRoomCreateThread extends Thread
    {
        final XmppSession session;
        final String roomName;
        final List participants;

        UniqueRoomCreateThread(XmppSession xmppsession, String s, List list)
        {
            super();
        	session = xmppsession;
            roomName = s;
            participants = list;
        }

        public final void run()
        {
            Looper.prepare();
            
            ConnectionConfig connectionconfig = session.getConfig();
            org.jivesoftware.smackx.muc.MultiUserChat multiUserChat = session.chatFor(roomName);
            try
            {
                // Invitations are sent only after createRoom returns; if it throws, the catch
                // below runs and no one is invited.
                XmppSession.createRoom(connectionconfig, multiUserChat);
                if(participants != null)
                {
                    Iterator iterator = participants.iterator();
                    // Behaves as a plain while(hasNext) loop; empty entries are skipped and a
                    // failed send is ignored for each participant.
                    do
                    {
                        if(!iterator.hasNext())
                            break;
                        String s = (String)iterator.next();
                        if(!TextUtils.isEmpty(s))
                        {
                            GroupChatInvitation multiUserChatInvitation = new GroupChatInvitation(multiUserChat.getRoom());
                            org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(s);
                            message.addExtension(multiUserChatInvitation);
                            try
                            {
                                multiUserChat.sendMessage(message);
                            }
                            catch(Exception ignored) { }
                        }
                    } while(true);
                }
            }
            catch(Exception exception)
            {
                Logger.logError("com.belrito.xmpp.android.service", exception.getMessage());
                
                // A null message gives false, as does any text without
                // "registration-required(407)"; listeners learn through this flag whether the
                // server demanded registration.
                boolean isRestrictedRoom = exception.getMessage() != null && exception.getMessage().contains("registration-required(407)");

                Iterator listenerIterator = session.getListeners().getAll().iterator();
                do
                {
                    if(!listenerIterator.hasNext())
                        break;
                    
                    SessionListener sessionlistener = (SessionListener)listenerIterator.next();
                    sessionlistener.onToggleChanged(roomName, isRestrictedRoom);
                } while(true);
                
                return;
            }
            
            Room room = new Room();
            room.setChat(multiUserChat);
            room.setRoomJid(roomName);
            // Always ad hoc here, since the room was just created and no discovery is done.
            room.setRoomType("add_hoc_room_type");
            
            XmppSession.notifyRoomReady(session, room, connectionconfig);
        }
    }

// END OF UniqueRoomCreateThread.java
