package com.belrito.xmpp.android.iq;

import com.belrito.xmpp.android.traffic.XmppTrafficLogger;

    final class XmppSession$23
        implements org.jivesoftware.smack.m
    {
        final XmppSession session;

        /**
         * isLogPackets is read for each packet, so changing it takes effect without registering
         * the listener again.
         */
        public final void a(org.jivesoftware.smack.c.f packet)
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
