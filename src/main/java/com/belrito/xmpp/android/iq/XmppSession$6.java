package com.belrito.xmpp.android.iq;

 final class XmppSession$6 implements org.jivesoftware.smack.filter.PacketFilter
    {
        
    	final XmppSession session;
    	
        XmppSession$6(XmppSession xmppsession)
        {
        	session = xmppsession;
        }

        // Accepts call presence rules results and error IQs carrying a CPR error code
        public final boolean accept(org.jivesoftware.smack.packet.Packet packet)
        {
            // CallPresenceRulesIq packets always match, whatever their getType() value.
            if(packet instanceof CallPresenceRulesIq)
                return true;
            if(packet instanceof org.jivesoftware.smack.packet.IQ)
            {
                org.jivesoftware.smack.packet.IQ errorPacket = (org.jivesoftware.smack.packet.IQ)packet;
                // Other packets of this type match only when getType() is ERROR and getError() holds a
                // cprErrorCode element in the cpr namespace.
                if(errorPacket.getType() == org.jivesoftware.smack.packet.IQ.Type.ERROR && errorPacket.getError().getExtension("cprErrorCode", "urn:xmpp:belrito:cpr") != null)
                    return true;
            }
            return false;
        }
        
    }

// END OF XmppSession$6.java
