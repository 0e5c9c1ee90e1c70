package com.belrito.xmpp.android.iq;

import java.util.Iterator;

    final class XmppSession$7
        implements org.jivesoftware.smack.PacketListener
    {
        final XmppSession session;

        public final void processPacket(org.jivesoftware.smack.packet.Packet packet)
        {
            CallPresenceRulesIq callpresencerulesiq = (CallPresenceRulesIq)packet;
            Iterator iterator = session.getListeners().getAll().iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                
                SessionListener sessionlisteners = (SessionListener)iterator.next();
                // Checked for each listener: onCleared when getType() is ERROR, otherwise onRulesLoaded
                // with getRules().
                if(callpresencerulesiq.getType() == org.jivesoftware.smack.packet.IQ.Type.ERROR)
                    sessionlisteners.onCleared();
                else
                    sessionlisteners.onRulesLoaded(callpresencerulesiq.getRules());
            } while(true);
        }

        XmppSession$7(XmppSession xmppsession)
        {
           session = xmppsession;
        }
    }

// END OF XmppSession$7.java
