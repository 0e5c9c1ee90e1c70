package com.belrito.xmpp.android.iq;

import org.jivesoftware.a.d_2;

    final class XmppSession$25
        implements org.jivesoftware.smack.m
    {
        final XmppSession session;

        public final void a(org.jivesoftware.smack.c.f packet)
        {
            d_2 invitation = null;
            invitation = (d_2)packet.g("x", "jabber:x:conference");
            // An invitation is passed on only when the packet has one and s() is null. The third
            // argument is always null here.
            if(invitation != null && packet.s() == null)
                session.handleGroupInvite(invitation.d(), packet.i_(), null);
        }
        
        XmppSession$25(XmppSession xmppsession)
        {
            session = xmppsession;
        }
    }

// END OF XmppSession$25.java
