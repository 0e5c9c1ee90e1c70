/*
 * Runs on its own thread. It registers a parser for the my-room-call-bridge element in the
 * bsft-private-storage namespace, fetches the stored bridge from the user's private storage, and
 * passes the result to ClientInfo. When firstTime is set, it then subscribes the user's JID to the
 * pubsub node named from the configured user and service. If the server answers item-not-found, it
 * creates that node and tries the subscription again. Each request waits up to retryDelay for a
 * reply, and failed attempts pause for the same retryDelay before retrying.
 */
package com.belrito.xmpp.android.callbridge;

import android.content.Context;

import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.belrito.xmpp.android.b.session.ConnectionConfig;

import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.xmlpull.v1.XmlPullParser;

public class CallBridgeSyncThread extends Thread {

    private static final String LOG_TAG = Logger.getClassTag(CallBridgeSyncThread.class);
    private Connection connection;
    private String pubSubService;
    private ConnectionConfig config;
    private long retryDelay;
    private String jid;
    private boolean firstTime;
    private Context context;

    public CallBridgeSyncThread(final Context ctx,
                                final Connection connection,
                                final ConnectionConfig config,
                                final boolean firstTime,
                                final String pubSubService) {
        super();
        this.jid = config.getJid();
        this.firstTime = firstTime;
        this.retryDelay = config.getTimeout();
        this.connection = connection;
        this.config = config;
        this.pubSubService = pubSubService;
        this.context = ctx;
    }

    @Override
    public void run() {
        // Maps this element name and namespace to CallBridgeProvider. The registration must happen
        // before getPrivateData below, so that the fetched data is parsed into a MyRoomCallBridge.
        PrivateDataManager.addPrivateDataProvider("my-room-call-bridge", "bsft-private-storage", new CallBridgeProvider());

        // Up to 10 fetch attempts. A failed attempt is retried after a pause only while
        // connection.isConnected() is true; otherwise the thread ends without subscribing. If all 10 fail,
        // execution still goes on to the subscribe step.
        for (int retry = 0; retry < 10; retry++) {
            try {
                PrivateDataManager pam = new PrivateDataManager(connection, jid);

                // The cast relies on the provider registered above. A MyRoomCallBridge is returned
                // even when the stored element has no children, in which case its values are empty
                // strings.
                final MyRoomCallBridge myRoomCallBridge = (MyRoomCallBridge)pam.getPrivateData("my-room-call-bridge", "bsft-private-storage");

                // Runs only after a successful fetch. A failed attempt never reaches ClientInfo.
                ClientInfo.getInstance(context).updateMyRoomCallBridge(myRoomCallBridge);
                break;

            } catch (Exception xmppe) {
                Logger.logException(LOG_TAG, xmppe.getMessage(), xmppe);
                if (connection.isConnected()) {
                    try {
                        sleep(retryDelay);
                    } catch (InterruptedException ie){
                        Logger.logException(LOG_TAG, ie.getMessage(), ie);
                    }
                    // Goes back to the top of the loop, so the disconnect return below is reached
                    // only when the connection is down.
                    continue;
                }
                return;

            }
        }

        // The subscription is attempted only when firstTime is set. Otherwise the thread ends
        // after the fetch.
        if (firstTime) {
            boolean createTried = false;
            for (int retry = 0; retry < 10; retry++) {
                try {
                    sendPubSubRequest("subscribe");
                    break;
                } catch (Exception xmppe) {
                    Logger.logException(LOG_TAG, xmppe.getMessage(), xmppe);
                    // A missing node makes the thread try to create it, up to 10 attempts,
                    // stopping early on success or when connection.isConnected() is false.
                    if (xmppe.getMessage().contains("item-not-found(404)")) {
                        /* Subscribe fails, try to create item */
                        int count = 0;
                        // The counter advances only for failures that happen while connected. A
                        // successful create ends the loop through break, and a failure after
                        // disconnecting ends it through the break below.
                        while (count < 10) {
                            try {
                                sendPubSubRequest("create");
                                break;
                            } catch (Exception exception) {
                                Logger.logException(LOG_TAG, exception.getMessage(), exception);
                                if (connection.isConnected()) {
                                    try {
                                        sleep(retryDelay);
                                    } catch (InterruptedException ie) {
                                        Logger.logException(LOG_TAG, ie.getMessage(), ie);
                                    }
                                    count++;
                                    continue;
                                }
                                // Leaves only the create loop. The outer loop still counts this as
                                // an attempt and tries to subscribe again on its next pass.
                                break;
                            }
                        }
                        // Undoes the loop increment once so the subscribe attempt made after the first
                        // create does not count toward the 10.
                        if (!createTried) {
                            createTried = true;
                            // Example: the first subscribe fails with item-not-found at retry 0,
                            // and the create succeeds. retry drops to -1 here, the loop increment
                            // brings it back to 0, and subscribing again still has all 10
                            // attempts. A later item-not-found does not decrement again.
                            retry--;
                        }
                    } else if (connection.isConnected()) {
                        try {
                            sleep(retryDelay);
                        } catch (InterruptedException ie) {
                            Logger.logException(LOG_TAG, ie.getMessage(), ie);
                        }
                    } else {
                        // A failure other than item-not-found while disconnected ends the
                        // subscribe loop and the thread.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sends a pubsub IQ of the given type ("subscribe" or "create") to pubSubService. Throws when
     * no reply arrives within retryDelay or the reply has type IQ.Type.ERROR; run() matches the message
     * text against "item-not-found(404)".
     */
    private void sendPubSubRequest(final String pubsubType) throws Exception {
        org.jivesoftware.smack.packet.IQ packetIQ = new org.jivesoftware.smack.packet.IQ() {
            @Override
            public String getChildElementXML() {
                StringBuilder buf = new StringBuilder();
                buf.append("<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">");
                // The element name is pubsubType itself. For example, "subscribe" produces
                // <subscribe node="my-room-call-bridge-update-u-s" jid="..."/>, and "create"
                // carries the same node and jid attributes.
                buf.append("<" + pubsubType + " node=\"my-room-call-bridge-update-").append(config.getUser()).append("-")
                        .append(config.getService()).append("\" jid=\"").append(jid).append("\"/>");
                buf.append("</pubsub>");
                return buf.toString();
            }
        };
        packetIQ.setType(IQ.Type.SET);
        packetIQ.setTo(pubSubService);


        String packetID = packetIQ.getPacketID();


        // The collector is registered before sending and cancelled in the finally block, so a fast
        // reply is still caught and nothing stays registered when sending fails.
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
    }

    private static final class CallBridgeParser implements PrivateDataProvider {

        /**
         * @see org.jivesoftware.smackx.provider.PrivateDataProvider#parsePrivateData(XmlPullParser)
         */
        @Override
        public final PrivateData parsePrivateData(final XmlPullParser xmlpp) throws Exception {
            return parseBridge(xmlpp);
        }


        /**
         * Reads from the parser's current event until it reaches the end tag of
         * my-room-call-bridge. Each known child start tag fills the matching field from the text
         * that follows it. A child with no text, such as <dial/>, leaves that field as an empty
         * string. Unknown elements are passed over.
         */
        public static MyRoomCallBridge parseBridge(XmlPullParser xmlpp) throws Exception {
            MyRoomCallBridge myRoomCallBridge = new MyRoomCallBridge();
            int eventType = xmlpp.getEventType();
            String name = xmlpp.getName();
            // Both the event type and the name are checked, so end tags of child elements do not
            // stop the loop.
            while (!(eventType == XmlPullParser.END_TAG && "my-room-call-bridge".equals(name))) {
                eventType = xmlpp.next();
                name = xmlpp.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if ("dial".equals(name)) {
                        // Steps to the child's content. When that content is text, a further
                        // next() moves onto the child's end tag, which the loop then passes over.
                        eventType = xmlpp.next();
                        if (eventType == XmlPullParser.TEXT) {
                            myRoomCallBridge.setDialNumber(xmlpp.getText());
                            eventType = xmlpp.next();
                        }
                    } else if ("moderatorPin".equals(name)) {
                        eventType = xmlpp.next();
                        if (eventType == XmlPullParser.TEXT) {
                            myRoomCallBridge.setModeratorPin(xmlpp.getText());
                            eventType = xmlpp.next();
                        }
                    } else if ("confId".equals(name)) {
                        eventType = xmlpp.next();
                        if (eventType == XmlPullParser.TEXT) {
                            myRoomCallBridge.setConfId(xmlpp.getText());
                            eventType = xmlpp.next();
                        }
                    } else if ("securityPin".equals(name)) {
                        eventType = xmlpp.next();
                        if (eventType == XmlPullParser.TEXT) {
                            myRoomCallBridge.setSecurityPin(xmlpp.getText());
                            eventType = xmlpp.next();
                        }
                    } else if ("auto-provisioned".equals(name)){
                        // Only the presence of the auto-provisioned element matters here; any
                        // content inside it is ignored.
                        myRoomCallBridge.markAutoProvisioned();
                    }
                }
            }
            return myRoomCallBridge;
        }
    }

    private static final class CallBridgeProvider implements PrivateDataProvider {

        /**
         * @see org.jivesoftware.smackx.provider.PrivateDataProvider#parsePrivateData(XmlPullParser)
         */
        @Override
        public final PrivateData parsePrivateData(final XmlPullParser xmlpp) throws Exception {
            new CallBridgeParser();
            // Delegates to the static parseBridge, the same parsing that CallBridgeParser uses.
            return CallBridgeParser.parseBridge(xmlpp);
        }
    }
}
