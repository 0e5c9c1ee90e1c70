package com.belrito.xmpp.android.iq;

    final class XmppSession$4
        implements org.jivesoftware.smack.filter.PacketFilter
    {

        /**
         * Accepts only GuestQueryIq packets and subclasses. A null packet gives false.
         */
        public final boolean accept(org.jivesoftware.smack.packet.Packet packet)
        {
            return packet instanceof GuestQueryIq;
        }
        
        XmppSession$4(XmppSession xmppsession)
        {
           super();
        }
    }

// END OF XmppSession$4.java
