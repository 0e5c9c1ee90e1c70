package com.belrito.xmpp.android.iq;

import org.jivesoftware.smackx.GroupChatInvitation;

    final class XmppSession$25
        implements org.jivesoftware.smack.PacketListener
    {
        final XmppSession session;

        public final void processPacket(org.jivesoftware.smack.packet.Packet packet)
        {
            GroupChatInvitation invitation = null;
            invitation = (GroupChatInvitation)packet.getExtension("x", "jabber:x:conference");
            // An invitation is passed on only when the packet has one and getError() is null. The
            // third argument is always null here.
            if(invitation != null && packet.getError() == null)
                session.handleGroupInvite(invitation.getRoomAddress(), packet.getFrom(), null);
        }
        
        XmppSession$25(XmppSession xmppsession)
        {
            session = xmppsession;
        }
    }

// END OF XmppSession$25.java
