/*
 * Reacts to incoming pubsub packets by scanning their XML text and starting a sync thread for
 * whichever stored node changed. processPacket picks a node name, then starts a status sync, a
 * call bridge sync, or a private storage sync. The private storage sync starts only when the
 * timestamp store reports a newer upload for that node. Each sync thread gets the session's
 * context, connection, config and pubsub service, and any exception from building or starting it
 * is swallowed.
 */
package com.belrito.xmpp.android.iq;

import com.belrito.xmpp.android.callbridge.CallBridgeSyncThread;
import com.belrito.xmpp.android.extended.PrivateStorageSync;
import com.belrito.xmpp.android.extended.TimestampStore;
import com.belrito.xmpp.android.pubsub.PubSubStatusSync;

    final class PubSubEventListener
        implements org.jivesoftware.smack.PacketListener
    {
        final XmppSession session;

        /**
         * The markers are tested in order, so a packet holding both a last-update element and a
         * status element is treated as a last-update. When aggregation is supported, a
         * presence_storage node skips the status sync and goes to the timestamp check in the last
         * branch instead.
         */
        public final void processPacket(org.jivesoftware.smack.packet.Packet packet)
        {
            String xmlString = packet.toXML();
            
            // Stays null when the packet has none of the three markers; that null then reaches the
            // timestamp check in the last branch.
            String property = null;
            
            // The text after the start tag, which carries the namespace of the publish request. For
            // example, "<last-update xmlns='...'>42</last-update>" yields "42".
            if(xmlString.contains("<last-update"))
                property = xmlString.substring(xmlString.indexOf(">", xmlString.indexOf("<last-update")) + 1, xmlString.indexOf("</last-update>"));
            else if(xmlString.contains("<status>"))
                property = "presence_storage";
            else if(xmlString.contains("my-room-call-bridge"))
                property = "my-room-call-bridge";
            
            // Let's see which node has changed:
            if("presence_storage".equals(property) && !session.config.isAggregationSupported())
            {
                try
                {
                    (new PubSubStatusSync(session.context, session.connection, session.config, false, session.getPubSubService())).start();
                }
                catch(Exception ignored)
                {
                }
            } else if("my-room-call-bridge".equals(property))
            {
                try
                {
                    (new CallBridgeSyncThread(session.context, session.connection, session.config, false, session.getPubSubService())).start();
                }
                catch(Exception ignored)
                {
                }
            } else
            {
                // If the node has changed, we will sync data from that node:
                if(TimestampStore.isLastUploadChanged(session.context, property, session.config.getJid()))
                {
                    try
                    {
                        (new PrivateStorageSync(session.context, session.connection, session.config, false, session.getPubSubService())).start();
                    }
                    catch(Exception ignored)
                    {
                    }
                }
            }
        }

        PubSubEventListener(XmppSession xmppsession)
        {
            session = xmppsession;
         }
    }

// END OF PubSubEventListener.java
