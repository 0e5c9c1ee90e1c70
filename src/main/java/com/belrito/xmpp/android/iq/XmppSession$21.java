package com.belrito.xmpp.android.iq;

    final class XmppSession$21
        implements org.jivesoftware.smack.b.f
    {

        /**
         * Matches presence packets of type subscribe, unsubscribe, subscribed or unsubscribed.
         * Every other presence type and every other packet is rejected.
         */
        public final boolean a(org.jivesoftware.smack.c.f packet)
        {
        	// cast can fail, must use instanceof
            if((packet instanceof org.jivesoftware.smack.c.h))
            {
                org.jivesoftware.smack.c.h presence = (org.jivesoftware.smack.c.h)packet;
                if(org.jivesoftware.smack.c.h.b.subscribe.equals(presence.c()) || org.jivesoftware.smack.c.h.b.unsubscribe.equals(presence.c()) || org.jivesoftware.smack.c.h.b.subscribed.equals(presence.c()) || org.jivesoftware.smack.c.h.b.unsubscribed.equals(presence.c()))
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
