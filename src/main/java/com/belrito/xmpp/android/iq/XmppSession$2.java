package com.belrito.xmpp.android.iq;

    final class XmppSession$2
        implements org.jivesoftware.smack.filter.PacketFilter
    {

        /**
         * Accepts only UniqueIq packets and subclasses. A null packet gives false.
         */
        public final boolean accept(org.jivesoftware.smack.packet.Packet packet)
        {
            return packet instanceof UniqueIq;
        }
        
        XmppSession$2(XmppSession xmppsession)
        {
            super();
        }
    }

// END OF XmppSession$2.java
