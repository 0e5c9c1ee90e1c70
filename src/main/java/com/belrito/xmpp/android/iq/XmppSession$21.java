package com.belrito.xmpp.android.iq;

    final class XmppSession$21
        implements org.jivesoftware.smack.filter.PacketFilter
    {

        /**
         * Matches presence packets of type subscribe, unsubscribe, subscribed or unsubscribed.
         * Every other presence type and every other packet is rejected.
         */
        public final boolean accept(org.jivesoftware.smack.packet.Packet packet)
        {
        	// cast can fail, must use instanceof
            if((packet instanceof org.jivesoftware.smack.packet.Presence))
            {
                org.jivesoftware.smack.packet.Presence presence = (org.jivesoftware.smack.packet.Presence)packet;
                if(org.jivesoftware.smack.packet.Presence.Type.subscribe.equals(presence.getType()) || org.jivesoftware.smack.packet.Presence.Type.unsubscribe.equals(presence.getType()) || org.jivesoftware.smack.packet.Presence.Type.subscribed.equals(presence.getType()) || org.jivesoftware.smack.packet.Presence.Type.unsubscribed.equals(presence.getType()))
                    return true;
                else
                    return false;
            } else
            {
                return false;
            }
        }
        
        XmppSession$21(XmppSession xmppsession)
        {
            super();
        }
    }

// END OF XmppSession$21.java
