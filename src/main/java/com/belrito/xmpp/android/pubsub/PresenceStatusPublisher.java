/*
 * A thread that publishes the user's status text to a pubsub node on the given service, making up
 * to ten tries. Each try builds a SET IQ whose payload comes from an XmlSerializer. It sends the
 * IQ and waits up to the configured timeout for the reply with the same packet id. No reply or an
 * error reply counts as a failed try. Node and item ids are built from the config's user and
 * service, with the same naming PubSubStatusSync uses.
 */
package com.belrito.xmpp.android.pubsub;

import android.util.Xml;

import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.b.session.ConnectionConfig;

import java.io.StringWriter;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.xmlpull.v1.XmlSerializer;

public class PresenceStatusPublisher extends Thread {
	private String status;
	/**
	 * Read from config once and used both as the reply wait and as the pause between tries.
	 */
	private long timeout;
	private Connection connection;
	ConnectionConfig config;
	private String pubSubService;
	static final String LOG_TAG = Logger.getClassTag(PresenceStatusPublisher.class);

	public PresenceStatusPublisher(Connection con,
								  ConnectionConfig config,
								  String status,
								  String pubSubService) {

		this.connection = con;
		this.status = status;
		this.timeout = config.getTimeout();
		this.config = config;
		this.pubSubService = pubSubService;
	}

	@Override
	public void run() {

		// Up to ten tries. A reply that is neither missing nor an error ends the loop. After a
		// failed try the thread sleeps for timeout while connection.isConnected() holds, and otherwise
		// stops.
		for (int i = 0; i < 10; ++i) {
			try {

				// Captured by the anonymous IQ below.
				final String status = this.status;

				IQ request = new IQ() {
					@Override
					public String getChildElementXML() {
						// If serialization throws, the error is logged and the child XML is null.
						String s = null;
						StringWriter fileos = new StringWriter();
						XmlSerializer serializer = Xml.newSerializer();
						try {
							serializer.setOutput(fileos);
							// The stanza takes no XML declaration, and pubsub's namespace is
							// the default one so that publish and item are in it too.
							serializer.setPrefix("", "http://jabber.org/protocol/pubsub");
							serializer.startTag("http://jabber.org/protocol/pubsub", "pubsub");
							serializer.startTag(null, "publish");
							// E.g. user "user" and service "example.com" give node
							// "presence-status-text-user-example.com".
							serializer.attribute(null, "node", "presence-status-text-" + config.getUser() + "-" + config.getService());
							serializer.startTag(null, "item");
							serializer.attribute(null, "id", "presence-status-text-data-item-" + config.getUser() + "-" + config.getService());
							serializer.startTag(null, "presencestorage");
							serializer.startTag(null, "presence");
							serializer.startTag(null, "status");
							// The serializer escapes the text, so markup characters in the status
							// are safe to pass.
							serializer.text(status);
							serializer.endTag(null, "status");
							serializer.endTag(null, "presence");
							serializer.endTag(null, "presencestorage");
							serializer.endTag(null, "item");
							serializer.endTag(null, "publish");
							serializer.endTag("http://jabber.org/protocol/pubsub", "pubsub");
							serializer.endDocument();
							serializer.flush();                    
							fileos.close();
							s = (fileos.toString());
						} catch (Exception e) {
							Logger.logError(LOG_TAG, "error occurred while creating xml file");
						}
						return s;
					}
				};

				request.setType(IQ.Type.SET);
				request.setTo(pubSubService);

				String packetId = request.getPacketID();

				// The collector is created before sending so a quick reply is not missed.
				// Cancelling it in finally releases it even if sending throws.
				PacketCollector collector = connection.createPacketCollector( new PacketIDFilter(
						packetId));

				IQ response;
				try {
					connection.sendPacket(request);

					response = (IQ) collector.nextResult(timeout);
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

				// A reply that is neither missing nor an error ends all tries.
				break; 

			} catch (Exception e) {
				Logger.logException(LOG_TAG, e.getMessage(), e);
				if (connection.isConnected()){
					try{
						// An interrupted sleep is logged, and the loop goes on to the next try.
						sleep(timeout);
					}catch(InterruptedException e1){
						Logger.logException(LOG_TAG, e1.getMessage(), e1);
					}
				}else{
					break;
				}
			}
		}
	}
}
