package com.belrito.xmpp.android.iq;

import java.util.Iterator;

    final class XmppSession$5
        implements org.jivesoftware.smack.PacketListener
    {
        final XmppSession session;

        public final void processPacket(org.jivesoftware.smack.packet.Packet packet)
        {
            GuestQueryIq guestqueryiq = (GuestQueryIq)packet;
            
            // The call sits in the loop's update clause, so every listener gets onGuestQueryResult
            // with the same packet.
            for(Iterator iterator = session.getListeners().getAll().iterator(); iterator.hasNext(); ((SessionListener)iterator.next()).onGuestQueryResult(guestqueryiq));
            
        }

        XmppSession$5(XmppSession xmppsession)
        {
            session = xmppsession;
        }
    }

// END OF XmppSession$5.java
