package com.belrito.xmpp.android.b.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.Connection;

/**
 * A class providing utility methods for discovering subscribable PubSub nodes.
 */
public final class PubSubUtils
{
    /**
     * Returns a list of subscribable nodes.
     *
     * @return a list of subscribable nodes.
     */
    public static Collection<String> getSubscribableNodes(Connection connection)
    throws XMPPException
    {
        // Stays empty when the service lists no items. A failure in the initial items query is
        // thrown to the caller.
        List<String> answer = new ArrayList<String>();
        ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(connection);

        // Send the disco packet to the PubSub service.
        for (Iterator<org.jivesoftware.smackx.packet.DiscoverItems.Item> it = discoManager.discoverItems(connection.getServiceName()).getItems(); it.hasNext();)
        {
            org.jivesoftware.smackx.packet.DiscoverItems.Item item = it.next();
            try
            {
                // Only items whose info lists the pubsub#subscribe feature are returned. An item
                // whose info query fails is skipped, not fatal.
                if (discoManager.discoverInfo(item.getEntityID()).containsFeature("http://jabber.org/protocol/pubsub#subscribe"))
                {
                    answer.add(item.getEntityID());
                }
            }
            catch (Exception e)
            {
                // In the case of a remote disco fail - carry on with the next item
                // We might be able to access other nodes
            }
        }
        return answer;
    }
}
