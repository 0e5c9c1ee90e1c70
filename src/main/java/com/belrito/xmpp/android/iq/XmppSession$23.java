package com.belrito.xmpp.android.iq;

import com.belrito.xmpp.android.traffic.XmppTrafficLogger;

    final class XmppSession$23
        implements org.jivesoftware.smack.PacketListener
    {
        final XmppSession session;

        /**
         * isLogPackets is read for each packet, so changing it takes effect without registering
         * the listener again.
         */
        public final void processPacket(org.jivesoftware.smack.packet.Packet packet)
        {
            if(session.getConfig().isLogPackets())
                XmppTrafficLogger.logPacket(packet, false);
        }
        
        XmppSession$23(XmppSession xmppsession)
        {
            session = xmppsession;
        }
    }

// END OF XmppSession$23.java
