package com.belrito.xmpp.android.iq;

import com.belrito.android.log.Logger;

    final class XmppSession$22
        implements org.jivesoftware.a.d.a_2
    {
        final XmppSession session;

        /**
         * Runs on ping failure. It logs first, then asks the session to reconnect.
         */
        public final void a()
        {
            Logger.logError("com.belrito.xmpp.android.service", "PING FAILED");
            session.reconnect();
        }
        
        XmppSession$22(XmppSession xmppsession)
        {
            session = xmppsession;
        }
    }

// END OF XmppSession$22.java
