package com.belrito.xmpp.android.iq;

    final class XmppSession$24
        implements org.jivesoftware.smack.filter.PacketFilter
    {

        /**
         * Filter that accepts every packet.
         */
        public final boolean accept(org.jivesoftware.smack.packet.Packet packet)
        {
            return true;
        }
        
        XmppSession$24(XmppSession xmppsession)
        {
            super();
        }
    }

// END OF XmppSession$24.java
