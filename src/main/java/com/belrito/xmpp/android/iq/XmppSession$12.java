package com.belrito.xmpp.android.iq;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smackx.NodeInformationProvider;

    final class XmppSession$12
        implements NodeInformationProvider
    {
    	
    	/* Reference to parent */
    	final XmppSession session;
    	
        XmppSession$12(XmppSession xmppsession)
        {
        	session = xmppsession;
        }

        /**
         * Returns null, not an empty list.
         */
        public final List<org.jivesoftware.smackx.packet.DiscoverItems.Item> getNodeItems()
        {
            return null;
        }

        /**
         * No identities of its own; the connection's identity is reported by disco#info.
         */
        public final List<org.jivesoftware.smackx.packet.DiscoverInfo.Identity> getNodeIdentities()
        {
            return null;
        }

        // Reports every feature registered for the session's connection
        public final List<String> getNodeFeatures()
        {
            ArrayList<String> property = new ArrayList<String>();
            Iterator<String> iterator = org.jivesoftware.smackx.ServiceDiscoveryManager.getInstanceFor(session.connection).getFeatures();
            do
            {
                if(!iterator.hasNext())
                    break;
                String item = iterator.next();
                
                property.add(item);
                
            } while(true);
                
            return property;
        }

        
    }

// END OF XmppSession$12.java
