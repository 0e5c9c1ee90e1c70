package com.belrito.xmpp.android.iq;

 final class XmppSession$6 implements org.jivesoftware.smack.b.f
    {
        
    	final XmppSession session;
    	
        XmppSession$6(XmppSession xmppsession)
        {
        	session = xmppsession;
        }

        // Accepts call presence rules results and error IQs carrying a CPR error code
        public final boolean a(org.jivesoftware.smack.c.f packet)
        {
            // CallPresenceRulesIq packets always match, whatever their o() value.
            if(packet instanceof CallPresenceRulesIq)
                return true;
            if(packet instanceof org.jivesoftware.smack.c.d)
            {
                org.jivesoftware.smack.c.d errorPacket = (org.jivesoftware.smack.c.d)packet;
                // Other packets of this type match only when o() is a_2.d and s() holds a
                // cprErrorCode element in the cpr namespace.
                if(errorPacket.o() == org.jivesoftware.smack.c.d.a_2.d && errorPacket.s().a("cprErrorCode", "urn:xmpp:belrito:cpr") != null)
                    return true;
            }
            return false;
        }
        
    }

// END OF XmppSession$6.java
