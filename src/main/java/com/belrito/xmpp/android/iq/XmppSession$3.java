package com.belrito.xmpp.android.iq;

import java.math.BigInteger;
import java.util.ArrayList;

    final class XmppSession$3
        implements org.jivesoftware.smack.PacketListener
    {
        final XmppSession session;

        /**
         * Turns a UniqueIq reply into a room JID and starts the matching room creation.
         */
        public final void processPacket(org.jivesoftware.smack.packet.Packet packet)
        {
            UniqueIq uniqueiq = (UniqueIq)packet;
            try
            {
                // Uses remove, not get, so each pending entry is used once. A repeated reply finds
                // null and creates a unique room with a null participant list.
                ArrayList participantsList = (ArrayList)session.pendingParticipants.remove(packet.getPacketID());
                
                // Room JID: unique id from the server, a marker, then the user's JID in hex
                if(participantsList != null && 
                		participantsList.contains("-myroom-")){
                	
                	// The JID's bytes are read as one positive number in hex. For example, unique
                	// "r1" with JID "ab" (bytes 0x61 0x62) gives "r1-myroom-6162", then "@" and
                	// the domain. Leading zero bytes are dropped.
                	String myPrivateRoomJid = uniqueiq.getUnique() + "-myroom-" + 
                	String.format("%x", new BigInteger(session.getConfig().getJid().getBytes()));
                	myPrivateRoomJid += "@" + session.domain;
                	
                	XmppSession.createMyRoom(session, myPrivateRoomJid);
                	
                   } else {
                	   
                	// Same scheme with the -unique- marker. An empty JID makes BigInteger throw,
                	// which ends up in the catch below.
                	String uniqueChatRoomJid = uniqueiq.getUnique() + "-unique-" + 
                	String.format("%x", new BigInteger(session.getConfig().getJid().getBytes()));
                	
                	uniqueChatRoomJid += "@" + session.domain;
                	
                	XmppSession.createUniqueRoom(session, uniqueChatRoomJid, participantsList);
                   }

            }
            catch(Exception e)
            {
            	  // Any failure, including a bad cast, is only printed, and no room is created.
            	  e.printStackTrace();
            }
        }

        XmppSession$3(XmppSession xmppsession)
        {
            session = xmppsession;
        }
    }

// END OF XmppSession$3.java
