package com.belrito.xmpp.android.iq;

import java.util.Iterator;

    final class XmppSession$7
        implements org.jivesoftware.smack.m
    {
        final XmppSession session;

        public final void a(org.jivesoftware.smack.c.f packet)
        {
            CallPresenceRulesIq callpresencerulesiq = (CallPresenceRulesIq)packet;
            Iterator iterator = session.getListeners().getAll().iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                
                SessionListener sessionlisteners = (SessionListener)iterator.next();
                // Checked for each listener: onCleared when o() is a_2.d, otherwise onRulesLoaded
                // with h_().
                if(callpresencerulesiq.o() == org.jivesoftware.smack.c.d.a_2.d)
                    sessionlisteners.onCleared();
                else
                    sessionlisteners.onRulesLoaded(callpresencerulesiq.h_());
            } while(true);
        }

        XmppSession$7(XmppSession xmppsession)
        {
           session = xmppsession;
        }
    }

// END OF XmppSession$7.java
