package com.belrito.xmpp.android.callbridge;

import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.b.session.ConnectionConfig;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.b.g;
import org.jivesoftware.smack.c.d;
import org.jivesoftware.smack.e_2;
import org.jivesoftware.smack.k;

/**
 * Stores bridgeXml in private storage, then, unless it is auto-provisioned, publishes to the
 * pubsub node that CallBridgeSyncThread subscribes to.
 */
public class CallBridgePublishThread extends Thread {

    private static final String LOG_TAG = Logger.getClassTag(CallBridgePublishThread.class);
    private e_2 connection;
    private String bridgeXml;
    private String jid;
    private String pubSubService;
    private long retryDelay;
    ConnectionConfig config;


    public CallBridgePublishThread(final e_2 connection, ConnectionConfig config,
                                   final String bridgeXml, String pubSubService) {
        super();
        this.connection = connection;
        this.bridgeXml = bridgeXml;
        this.jid = config.getJid();
        this.retryDelay = config.getTimeout();
        this.config = config;
        this.pubSubService = pubSubService;
    }
    @Override
    public void run() {
        // Up to 10 attempts to store the XML under the user's own JID. A failed attempt waits
        // retryDelay and is retried only while connection.g() is true; otherwise the thread ends
        // and nothing is published.
        for (int retry = 0; retry < 10; retry++) {
            try {
                final String iqString = bridgeXml;
                org.jivesoftware.smack.c.d packetIQ = new org.jivesoftware.smack.c.d() {
                    @Override
                    public String a() {
                        // bridgeXml is inserted unescaped, so it must already be a well-formed
                        // element like the one MyRoomCallBridge.f() produces.
                        return "<query xmlns=\"jabber:iq:private\">" + iqString + "</query>";
                    }
                };
                packetIQ.a(d.a_2.b);
                packetIQ.q(jid);

                String packetID = packetIQ.q();

                k packetCollector = connection.a(new g(packetID));

                connection.a(packetIQ);

                // Wait up to the configured timeout for a reply.
                org.jivesoftware.smack.c.d result =
                        (org.jivesoftware.smack.c.d)packetCollector.a(retryDelay);

                packetCollector.a();
                if (result == null) {
                    throw new XMPPException("No response from the server.");
                }

                // Throw an exception if an error occurred publishing/updating
                // the data.
                if (result.o() == d.a_2.d) {
                    throw new XMPPException(result.s());
                }
                break;
            } catch (Exception xmppe) {
                Logger.logException(LOG_TAG, xmppe.getMessage(), xmppe);
                if (connection.g()) {
                    try {
                        sleep(retryDelay);
                    } catch (InterruptedException ie) {
                        Logger.logException(LOG_TAG, ie.getMessage(), ie);
                    }
                } else {
                    return;
                }
            }
        }

        // Reached even when all 10 storage attempts failed. The check matches the marker name
        // anywhere in the text, so auto-provisioned data is never published.
        if (!bridgeXml.contains("auto-provisioned")) {

            // Same 10-attempt retry rule as above, but sent to pubSubService instead of the user's
            // JID.
            for (int retry = 0; retry < 10; retry++) {
                try {
                    org.jivesoftware.smack.c.d packetIQ = new org.jivesoftware.smack.c.d() {
                        @Override
                        public String a() {
                            StringBuilder buf = new StringBuilder();
                            buf.append("<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">");
                            buf.append("<publish node=\"my-room-call-bridge-update-").append(config.getUser()).append("-").append(config.getService()).append("\">");
                            // The item id repeats the node name, e.g.
                            // "my-room-call-bridge-update-u1-svc" for user "u1" and service "svc".
                            buf.append("<item id=\"my-room-call-bridge-update-").append(config.getUser()).append("-").append(config.getService()).append("\">");
                            buf.append("<my-room-call-bridge>");

                            buf.append("</my-room-call-bridge>");
                            buf.append("</item>");
                            buf.append("</publish>");
                            buf.append("</pubsub>");
                            return buf.toString();
                        }
                    };
                    packetIQ.a(d.a_2.b);
                    packetIQ.q(pubSubService);


                    String packetID = packetIQ.q();


                    k packetCollector = connection.a(new g(packetID));

                    connection.a(packetIQ);


                    // Wait up to the configured timeout for a reply.
                    org.jivesoftware.smack.c.d result =
                            (org.jivesoftware.smack.c.d)packetCollector.a(retryDelay);

                    packetCollector.a();
                    if (result == null) {
                        throw new XMPPException("No response from the server.");
                    }

                    // Throw an exception if an error occurred publishing/updating
                    // the data.
                    if (result.o() == d.a_2.d) {
                        throw new XMPPException(result.s());
                    }
                    break;
                } catch (Exception xmppe) {
                    Logger.logException(LOG_TAG, xmppe.getMessage(), xmppe);
                    if (connection.g()) {
                        try {
                            sleep(retryDelay);
                        } catch (InterruptedException ie) {
                            Logger.logException(LOG_TAG, ie.getMessage(), ie);
                        }
                    } else {
                        return;
                    }
                }
            }
        }
    }
}
