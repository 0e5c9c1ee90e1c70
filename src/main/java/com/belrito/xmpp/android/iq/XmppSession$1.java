package com.belrito.xmpp.android.iq;

    /**
     * Session thread whose run only delegates to the parent's run.
     */
    final class XmppSession$1 extends XmppSession.SessionThread
    {
    	XmppSession$1(XmppSession xmppsession, String s)
        {
            xmppsession.super(s);
        }

        public final void run()
        {
            super.run();
        }
    }

// END OF XmppSession$1.java
