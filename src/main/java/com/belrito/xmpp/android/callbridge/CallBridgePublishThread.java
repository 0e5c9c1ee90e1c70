/*
 * Runs on its own thread and has two steps. First it stores a call-bridge XML fragment in the
 * user's private XML storage, using a jabber:iq:private SET addressed to the user's own JID. Then,
 * only if storage succeeded and the fragment is not auto-provisioned, it sends a pubsub publish to
 * pubSubService on a node named from the configured user and service. Each step sends an IQ and
 * waits for the reply with the same packet ID. A missing reply or an error reply counts as a
 * failed attempt, and the step is retried after a pause.
 */
package com.belrito.xmpp.android.callbridge;

import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.b.session.ConnectionConfig;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;

public class CallBridgePublishThread extends Thread {

    private static final String LOG_TAG = Logger.getClassTag(CallBridgePublishThread.class);
    private Connection connection;
    private String bridgeXml;
    private String jid;
    private String pubSubService;
    /**
     * Comes from config.getTimeout() and serves two purposes: it is the wait for each reply and
     * the pause between failed attempts, in milliseconds for both nextResult and sleep.
     */
    private long retryDelay;
    ConnectionConfig config;


    public CallBridgePublishThread(final Connection connection, ConnectionConfig config,
                                   final String bridgeXml, String pubSubService) {
        super();
        this.connection = connection;
        this.bridgeXml = bridgeXml;
        // The JID is read once here, so later changes to config do not change where the fragment
        // is stored.
        this.jid = config.getJid();
        this.retryDelay = config.getTimeout();
        this.config = config;
        this.pubSubService = pubSubService;
    }
    @Override
    public void run() {
        // Up to 10 attempts to store the XML under the user's own JID. A failed attempt waits
        // retryDelay and is retried only while connection.isConnected() is true; otherwise the thread ends
        // and nothing is published.
        boolean stored = false;
        for (int retry = 0; retry < 10; retry++) {
            try {
                final String iqString = bridgeXml;
                org.jivesoftware.smack.packet.IQ packetIQ = new org.jivesoftware.smack.packet.IQ() {
                    @Override
                    public String getChildElementXML() {
                        // bridgeXml is inserted unescaped, so it must already be a well-formed
                        // element like the one MyRoomCallBridge.toXML() produces.
                        return "<query xmlns=\"jabber:iq:private\">" + iqString + "</query>";
                    }
                };
                packetIQ.setType(IQ.Type.SET);
                packetIQ.setTo(jid);

                String packetID = packetIQ.getPacketID();

                // The collector is registered before the packet is sent, so a reply that arrives
                // quickly is still captured by its packet ID.
                PacketCollector packetCollector = connection.createPacketCollector( new PacketIDFilter(packetID));

                org.jivesoftware.smack.packet.IQ result;
                try {
                    connection.sendPacket(packetIQ);

                    // Wait up to the configured timeout for a reply.
                    result = (org.jivesoftware.smack.packet.IQ)packetCollector.nextResult(retryDelay);
                } finally {
                    // Runs even when sendPacket throws, so no attempt leaves a collector
                    // registered on the connection.
                    packetCollector.cancel();
                }
                if (result == null) {
                    // A null result means no matching reply arrived within retryDelay.
                    throw new XMPPException("No response from the server.");
                }

                // Throw an exception if an error occurred publishing/updating
                // the data.
                if (result.getType() == IQ.Type.ERROR) {
                    throw new XMPPException(result.getError());
                }
                stored = true;
                break;
            } catch (Exception xmppe) {
                Logger.logException(LOG_TAG, xmppe.getMessage(), xmppe);
                if (connection.isConnected()) {
                    try {
                        // An interrupt during the pause is only logged. The loop then goes on to
                        // its next attempt, so interrupting the thread does not stop it.
                        sleep(retryDelay);
                    } catch (InterruptedException ie) {
                        Logger.logException(LOG_TAG, ie.getMessage(), ie);
                    }
                } else {
                    // Ends the whole thread, so a disconnect during storage also skips the publish
                    // step.
                    return;
                }
            }
        }

        // Nothing is published when all 10 storage attempts failed. The check matches the marker
        // name anywhere in the text, so auto-provisioned data is never published.
        if (stored && !bridgeXml.contains("auto-provisioned")) {

            for (int retry = 0; retry < 10; retry++) {
                try {
                    org.jivesoftware.smack.packet.IQ packetIQ = new org.jivesoftware.smack.packet.IQ() {
                        @Override
                        public String getChildElementXML() {
                            StringBuilder buf = new StringBuilder();
                            buf.append("<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">");
                            // The node name and the item id are the same string. For user "u" and
                            // service "s", both become "my-room-call-bridge-update-u-s".
                            buf.append("<publish node=\"my-room-call-bridge-update-").append(config.getUser()).append("-").append(config.getService()).append("\">");
                            buf.append("<item id=\"my-room-call-bridge-update-").append(config.getUser()).append("-").append(config.getService()).append("\">");
                            // The published item holds an empty my-room-call-bridge element. The
                            // bridge values themselves go only to private storage in the first
                            // step.
                            buf.append("<my-room-call-bridge>");

                            buf.append("</my-room-call-bridge>");
                            buf.append("</item>");
                            buf.append("</publish>");
                            buf.append("</pubsub>");
                            return buf.toString();
                        }
                    };
                    packetIQ.setType(IQ.Type.SET);
                    packetIQ.setTo(pubSubService);


                    String packetID = packetIQ.getPacketID();


                    PacketCollector packetCollector = connection.createPacketCollector( new PacketIDFilter(packetID));

                    org.jivesoftware.smack.packet.IQ result;
                    try {
                        connection.sendPacket(packetIQ);

                        // Wait up to the configured timeout for a reply.
                        result = (org.jivesoftware.smack.packet.IQ)packetCollector.nextResult(retryDelay);
                    } finally {
                        packetCollector.cancel();
                    }
                    if (result == null) {
                        throw new XMPPException("No response from the server.");
                    }

                    // Throw an exception if an error occurred publishing/updating
                    // the data.
                    if (result.getType() == IQ.Type.ERROR) {
                        throw new XMPPException(result.getError());
                    }
                    // Success ends the retry loop. If all 10 attempts fail while still connected,
                    // the thread simply finishes.
                    break;
                } catch (Exception xmppe) {
                    Logger.logException(LOG_TAG, xmppe.getMessage(), xmppe);
                    if (connection.isConnected()) {
                        try {
                            sleep(retryDelay);
                        } catch (InterruptedException ie) {
                            Logger.logException(LOG_TAG, ie.getMessage(), ie);
                        }
                    } else {
                        // Once disconnected, no further publish attempts are made.
                        return;
                    }
                }
            }
        }
    }
}
