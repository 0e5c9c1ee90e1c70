package com.belrito.xmpp.android.pubsub;

import android.util.Xml;

import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.b.session.ConnectionConfig;

import java.io.StringWriter;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.b.g;
import org.jivesoftware.smack.c.d;
import org.jivesoftware.smack.e_2;
import org.jivesoftware.smack.k;
import org.xmlpull.v1.XmlSerializer;

/**
 * Publishes status as item "presence-status-text-data-item-<user>-<service>" on node
 * "presence-status-text-<user>-<service>". PubSubStatusSync reads these exact names back.
 */
public class PresenceStatusPublisher extends Thread {
	private String status;
	private long timeout;
	private e_2 connection;
	ConnectionConfig config;
	private String pubSubService;
	static final String LOG_TAG = Logger.getClassTag(PresenceStatusPublisher.class);

	public PresenceStatusPublisher(e_2 con,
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
		// failed try the thread sleeps for timeout while connection.g() holds, and otherwise
		// stops.
		for (int i = 0; i < 10; ++i) {
			try {

				// Final copy so the anonymous request can read it.
				final String status = this.status;

				d request = new d() {
					@Override
					public String a() {
						String s = null;
						StringWriter fileos = new StringWriter();
						XmlSerializer serializer = Xml.newSerializer();
						try {
							serializer.setOutput(fileos);
							serializer.startDocument("UTF-8", null);
							serializer.startTag("http://jabber.org/protocol/pubsub", "pubsub");
							serializer.startTag(null, "publish");
							serializer.attribute(null, "node", "presence-status-text-" + config.getUser() + "-" + config.getService());
							serializer.startTag(null, "item");
							serializer.attribute(null, "id", "presence-status-text-data-item-" + config.getUser() + "-" + config.getService());
							serializer.startTag(null, "presencestorage");
							serializer.startTag(null, "presence");
							serializer.startTag(null, "status");
							// XmlSerializer escapes markup characters in the status text.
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
							// On a serialization failure the payload is null.
							Logger.logError(LOG_TAG, "error occurred while creating xml file");
						}
						return s;
					}
				};

				request.a(d.a_2.b);
				request.q(pubSubService);

				String packetId = request.q();

				k collector = connection.a(new g(
						packetId));

				connection.a(request);

				// The same timeout bounds both the reply wait and the pause before the next try.
				d response = (d) collector.a(timeout);

				collector.a();

				if (response == null) {
					throw new XMPPException("No response from the server.");
				}
				// If the server replied with an error, throw an exception.
				else if (response.o() == d.a_2.d) {
					throw new XMPPException(response.s());
				}

				break; 

			} catch (Exception e) {
				Logger.logException(LOG_TAG, e.getMessage(), e);
				if (connection.g()){
					try{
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
