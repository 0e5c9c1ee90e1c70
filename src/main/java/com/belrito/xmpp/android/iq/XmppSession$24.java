package com.belrito.xmpp.android.iq;

    final class XmppSession$24
        implements org.jivesoftware.smack.b.f
    {

        /**
         * Filter that accepts every packet.
         */
        public final boolean a(org.jivesoftware.smack.c.f packet)
        {
            return true;
        }
        
        XmppSession$24(XmppSession xmppsession)
        {
            super();
        }
    }

// END OF XmppSession$24.java
