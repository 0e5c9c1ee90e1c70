package com.belrito.xmpp.android.iq;

    final class XmppSession$2
        implements org.jivesoftware.smack.b.f
    {

        /**
         * Accepts only UniqueIq packets and subclasses. A null packet gives false.
         */
        public final boolean a(org.jivesoftware.smack.c.f packet)
        {
            return packet instanceof UniqueIq;
        }
        
        XmppSession$2(XmppSession xmppsession)
        {
            super();
        }
    }

// END OF XmppSession$2.java
