package com.belrito.xmpp.android.iq;

    final class XmppSession$4
        implements org.jivesoftware.smack.b.f
    {

        /**
         * Accepts only GuestQueryIq packets and subclasses. A null packet gives false.
         */
        public final boolean a(org.jivesoftware.smack.c.f packet)
        {
            return packet instanceof GuestQueryIq;
        }
        
        XmppSession$4(XmppSession xmppsession)
        {
           super();
        }
    }

// END OF XmppSession$4.java
