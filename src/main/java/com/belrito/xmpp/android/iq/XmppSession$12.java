package com.belrito.xmpp.android.iq;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.a.e_2;

    final class XmppSession$12
        implements e_2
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
        public final List<org.jivesoftware.a.c.i.a_2> a()
        {
            return null;
        }

        // Reports every feature registered for the session's connection
        public final List<String> b()
        {
            ArrayList<String> property = new ArrayList<String>();
            Iterator<String> iterator = org.jivesoftware.a.i.a(session.connection).c();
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
