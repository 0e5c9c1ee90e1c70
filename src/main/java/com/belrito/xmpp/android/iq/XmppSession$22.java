package com.belrito.xmpp.android.iq;

import com.belrito.android.log.Logger;

    final class XmppSession$22
        implements PingFailedListener
    {
        final XmppSession session;

        /**
         * Runs on ping failure. It logs first, then asks the session to reconnect.
         */
        public final void pingFailed()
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
