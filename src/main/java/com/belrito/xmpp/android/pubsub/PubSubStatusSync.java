/*
 * A thread that fetches the user's stored status text from a pubsub node and, on a first run,
 * subscribes to that node. If the server reports the node missing, it creates the node first. A
 * parser for pubsub IQ replies is registered only for the fetch phase. sendRequest builds and
 * sends one IQ, waits for the reply with the same packet id, and throws on silence or an error. A
 * matching fetch reply updates config's free text and pushes a presence carrying it to the roster
 * listeners and ClientInfo. Failed tries sleep retryDelay while connected; when the connection is
 * down, the current loop ends.
 */
package com.belrito.xmpp.android.pubsub;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.belrito.xmpp.android.b.session.ConnectionConfig;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterListener;
import org.xmlpull.v1.XmlPullParser;

public class PubSubStatusSync extends Thread{

	/**
	 * Taken from the config timeout and used both as the reply wait and as the pause between
	 * tries.
	 */
	private long retryDelay;
	private Context context;
	private Connection connection;
	private ConnectionConfig config;
	private String bareJid;
	/**
	 * Only when true does run go on to subscribe after fetching.
	 */
	private boolean firstTime;
	private String pubSubService;
	private static final String LOG_TAG = Logger.getClassTag(PubSubStatusSync.class);
	
	public PubSubStatusSync(Context ctx,
							Connection con, 
							ConnectionConfig config,
							boolean isFirstTime, 
							String pubSubService){
		
		this.bareJid = config.getJid();
		this.context = ctx;
		this.firstTime = isFirstTime;
		this.retryDelay = config.getTimeout();
		this.connection = con;
		this.config = config;
		this.pubSubService = pubSubService;
	}
	
	@Override
	public void run() {
		
		// Registered on Smack's shared ProviderManager, so while in place every pubsub IQ reply is
		// parsed into a PresenceStatusPacket.
		org.jivesoftware.smack.provider.ProviderManager.getInstance().addIQProvider("pubsub", "http://jabber.org/protocol/pubsub", new DefaultPubSubProvider());
		
		// Up to ten tries. While connection.isConnected() holds, a failed try sleeps and retries; otherwise
		// the thread ends.
		for (int i=0 ; i<10 ; ++i ) {
			try{
				sendRequest("items", IQ.Type.GET);
				break;
			}catch (Exception ex){
				Logger.logException(LOG_TAG, ex.getMessage(), ex);
				if (connection.isConnected()){
					try{
						sleep(retryDelay);
					}catch (InterruptedException e1){
						Logger.logException(LOG_TAG, e1.getMessage(), e1);
					}
				}else{
					org.jivesoftware.smack.provider.ProviderManager.getInstance().removeIQProvider("pubsub", "http://jabber.org/protocol/pubsub");
					return;
				}
			}
		}
		
		// Removed before the subscribe phase, so replies to subscribe and create are not parsed by
		// DefaultPubSubProvider.
		org.jivesoftware.smack.provider.ProviderManager.getInstance().removeIQProvider("pubsub", "http://jabber.org/protocol/pubsub");
		
		if (!this.firstTime)
			return;
		
		boolean nodeCreateTried = false;
		for (int i=0 ; i<10 ;++i){
			try{
				sendRequest("subscribe",IQ.Type.SET);
				break;
		
			}catch (Exception ex){
				Logger.logException(LOG_TAG, ex.getMessage(), ex);
				// A missing node is recognised by the error text of the XMPPException thrown by
				// sendRequest. The node is then created, with up to ten tries, and the subscribe
				// loop carries on.
				if (ex.getMessage().contains("item-not-found(404)")){
					for (int j=0 ; j<10 ;++j){
						try{
							sendRequest("create",IQ.Type.SET);
							break;
						}catch (Exception em){
							Logger.logException(LOG_TAG, em.getMessage(), em);
							if (connection.isConnected()){
								try{
									sleep(retryDelay);
								}catch (InterruptedException ie){
									Logger.logException(LOG_TAG, ie.getMessage(), ie);
								}
							}else{
								// Ends only the create loop; the outer loop then goes on to its
								// next try.
								break;
							}
						}
					}
					// Undoes the loop step once so the first try that found no node does not count
					// toward the ten.
					if (!nodeCreateTried){
						nodeCreateTried = true;
						// E.g. a failure at i = 0 sets i to -1, and the loop's ++i brings it back
						// to 0.
						--i;
					}
				}
				else if (!connection.isConnected()){
					break;
				}else{
					try{
						sleep(retryDelay);
					}catch (InterruptedException ie){
						Logger.logException(LOG_TAG, ie.getMessage(), ie);
					}
				}
			}
		}
	}
	

	/**
	 * pubSubType names the child element, "items", "subscribe" or "create", and type is GET or
	 * SET.
	 */
	private void sendRequest(final String pubSubType,
						IQ.Type type) throws Exception{
		
		final IQ privateDataSet = new IQ() {

			@Override
			public String getChildElementXML() {
				StringBuilder buf = new StringBuilder();

				buf.append("<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">");
					buf.append("<" + pubSubType + " node=\"presence-status-text-")
							.append(config.getUser()).append("-").append(config.getService())
							.append("\"")
							.append(" jid=\"").append(bareJid + "/" + config.getResource()).append("\">")
							.append("</"+pubSubType+">");
		            buf.append("</pubsub>");

		        return buf.toString();
			}
		};
		
		privateDataSet.setType(type);
		privateDataSet.setTo(pubSubService);
		
		String packetId = privateDataSet.getPacketID();
		
		// The collector is created before sending so the reply is not missed, and it is cancelled
		// in finally.
		PacketCollector collector = connection.createPacketCollector( new PacketIDFilter(
				packetId));
		
		IQ response;
		try {
			connection.sendPacket(privateDataSet);
			
			
			response = (IQ) collector.nextResult(retryDelay);
		} finally {
			collector.cancel();
		}
		
		if (response == null) {
			throw new XMPPException("No response from the server.");
		}
		// If the server replied with an error, throw an exception.
		else if (response.getType() == IQ.Type.ERROR) {
			throw new XMPPException(response.getError());
		}
		else if (type == IQ.Type.GET 
					&& response instanceof PresenceStatusPacket
					&& ((PresenceStatusPacket)response)
						.getPresenceId().equals(config.getUser() + "-" + config.getService()))
		{
			// Reached only for a GET reply parsed as a PresenceStatusPacket whose node id equals
			// user-service, so replies for other nodes change nothing.
			PresenceStatusPacket sPacket = (PresenceStatusPacket)response;
			config.setFreeText((sPacket).getFreeText());
			
			// The roster's presence for the user's own bare JID.
			Presence presence = connection.getRoster().getPresence(bareJid);
			
			// If that presence is from this account and ClientInfo reports invisible, it is
			// replaced by an unavailable presence with priority -500 and the same sender, so
			// listeners see the user offline.
			if (presence.getFrom().contains(ClientInfo.getInstance(context).getAccount().getJid()) && ClientInfo.getInstance(context).isInvisible()){
				String from = presence.getFrom();
				presence = new Presence(Presence.Type.unavailable);
				presence.setPriority(-500);
				presence.setFrom(from);
			}
			
			if (presence != null && presence.getFrom() != null){
				// The fetched text becomes the presence status before every roster listener and
				// ClientInfo are told.
				presence.setStatus((config.getFreeText()));
				
				for (RosterListener connectionListener : ClientInfo.getInstance(context).getListenerRegistry().getRosterListeners()) {
					connectionListener.presenceChanged(presence);
				}		
			
				ClientInfo.getInstance(context).onPresenceUpdated();
			}
		}
	}
	
	/**
	 * Delegates to the same parsing as PubSubItemsProvider.
	 */
	private static final class DefaultPubSubProvider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {

			return PubSubItemsProvider.parseItems(parser);
        }
	}
	
	private static final class PubSubItemsProvider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
        	return parseItems(parser);
        }


        /**
         * Walks parser events until the closing pubsub tag. It takes the presence id from the
         * items node after the 21-character prefix, e.g. "presence-status-text-user-example.com"
         * gives "user-example.com". It remembers each item id and reads status text only inside an
         * item whose id has the data-item prefix.
         */
        public static PresenceStatusPacket parseItems(XmlPullParser xpp) throws Exception{
        	PresenceStatusPacket freeText = new PresenceStatusPacket();
        	int eventType = xpp.getEventType();
			String itemId = null;
			
			String currentTag = xpp.getName();

			while (!(eventType == XmlPullParser.END_TAG && "pubsub".equals(currentTag))) {
				eventType = xpp.next();
				currentTag = xpp.getName();
				
				if (eventType == XmlPullParser.START_TAG) {
					if (currentTag.equals("items")){
						String node = xpp.getAttributeValue(null, "node");
						if (!TextUtils.isEmpty(node) && node.contains("presence-status-text-")) {
							String id = node.substring(node.indexOf("presence-status-text-") + 21);
							freeText.setPresenceId(id);
						}
					}else if (currentTag.equals("item")){
						itemId = xpp.getAttributeValue(null, "id");
					}else if ("status".equals(currentTag) &&
							!TextUtils.isEmpty(itemId) && itemId.contains("presence-status-text-data-item-")) {
						
						while (!(eventType == XmlPullParser.END_TAG && "status".equals(currentTag))) {
							eventType = xpp.next();
							if (eventType == XmlPullParser.TEXT) {
								// Each text event overwrites the previous one. An empty status has
								// no text event, so freeText stays "".
								freeText.setFreeText(xpp.getText());
								eventType = xpp.next();
							}
						}
					}
				}
			}
			return freeText;
        }
    }
	
}
