package com.belrito.xmpp.android.callbridge;

import android.content.Context;

import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.belrito.xmpp.android.b.session.ConnectionConfig;

import org.jivesoftware.a.c.s;
import org.jivesoftware.a.e.m;
import org.jivesoftware.a.f_2;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.b.g;
import org.jivesoftware.smack.c.d;
import org.jivesoftware.smack.e_2;
import org.jivesoftware.smack.k;
import org.xmlpull.v1.XmlPullParser;

public class CallBridgeSyncThread extends Thread {

    private static final String LOG_TAG = Logger.getClassTag(CallBridgeSyncThread.class);
    private e_2 connection;
    private String pubSubService;
    private ConnectionConfig config;
    /**
     * Taken from the config timeout; used both as the reply wait and as the pause between
     * attempts.
     */
    private long retryDelay;
    private String jid;
    private boolean firstTime;
    private Context context;

    public CallBridgeSyncThread(final Context ctx,
                                final e_2 connection,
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
        // The provider is registered before the fetch so the stored element parses into
        // MyRoomCallBridge, which the cast below relies on.
        f_2.a("my-room-call-bridge", "bsft-private-storage", new CallBridgeProvider());

        // Up to 10 fetch attempts. A failed attempt is retried after a pause only while
        // connection.g() is true; otherwise the thread ends without subscribing. If all 10 fail,
        // execution still goes on to the subscribe step.
        for (int retry = 0; retry < 10; retry++) {
            try {
                f_2 pam = new f_2(connection, jid);

                final MyRoomCallBridge myRoomCallBridge = (MyRoomCallBridge)pam.b("my-room-call-bridge", "bsft-private-storage");

                ClientInfo.getInstance(context).updateMyRoomCallBridge(myRoomCallBridge);
                break;

            } catch (Exception xmppe) {
                Logger.logException(LOG_TAG, xmppe.getMessage(), xmppe);
                if (connection.g()) {
                    try {
                        sleep(retryDelay);
                    } catch (InterruptedException ie){
                        Logger.logException(LOG_TAG, ie.getMessage(), ie);
                    }
                    continue;
                }
                return;

            }
        }

        // Subscribing is only attempted when the thread was constructed with firstTime true.
        if (firstTime) {
            for (int retry = 0; retry < 10; retry++) {
                try {
                    sendPubSubRequest("subscribe");
                    break;
                } catch (Exception xmppe) {
                    Logger.logException(LOG_TAG, xmppe.getMessage(), xmppe);
                    // A missing node makes the thread try to create it, up to 10 attempts,
                    // stopping early on success or when connection.g() is false.
                    if (xmppe.getMessage().contains("item-not-found(404)")) {
                        /* Subscribe fails, try to create item */
                        int count = 0;
                        while (count < 10) {
                            try {
                                sendPubSubRequest("create");
                                break;
                            } catch (Exception exception) {
                                Logger.logException(LOG_TAG, exception.getMessage(), exception);
                                if (connection.g()) {
                                    try {
                                        sleep(retryDelay);
                                    } catch (InterruptedException ie) {
                                        Logger.logException(LOG_TAG, ie.getMessage(), ie);
                                    }
                                    count++;
                                    continue;
                                }
                                break;
                            }
                        }
                        // Undoes the loop increment so the subscribe attempt made after a create
                        // does not count toward the 10.
                        retry--;
                    } else if (connection.g()) {
                        try {
                            sleep(retryDelay);
                        } catch (InterruptedException ie) {
                            Logger.logException(LOG_TAG, ie.getMessage(), ie);
                        }
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sends a pubsub IQ of the given type ("subscribe" or "create") to pubSubService. Throws when
     * no reply arrives within retryDelay or the reply has type d.a_2.d; run() matches the message
     * text against "item-not-found(404)".
     */
    private void sendPubSubRequest(final String pubsubType) throws Exception {
        org.jivesoftware.smack.c.d packetIQ = new org.jivesoftware.smack.c.d() {
            @Override
            public String a() {
                StringBuilder buf = new StringBuilder();
                buf.append("<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">");
                // Node name example: user "u1" and service "svc" give
                // "my-room-call-bridge-update-u1-svc"; the publish thread builds the same name.
                buf.append("<" + pubsubType + " node=\"my-room-call-bridge-update-").append(config.getUser()).append("-")
                        .append(config.getService()).append("\" jid=\"").append(jid).append("\"/>");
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
    }

    private static final class CallBridgeParser implements m {

        /**
         * @see org.jivesoftware.a.e.m#a(XmlPullParser)
         */
        @Override
        public final s a(final XmlPullParser xmlpp) throws Exception {
            return parseBridge(xmlpp);
        }


        /**
         * Reads from the current position up to the closing my-room-call-bridge tag. A child's
         * text is taken only when text directly follows its start tag, so an empty child leaves
         * that field "". Unknown tags are skipped.
         */
        public static MyRoomCallBridge parseBridge(XmlPullParser xmlpp) throws Exception {
            MyRoomCallBridge myRoomCallBridge = new MyRoomCallBridge();
            int eventType = xmlpp.getEventType();
            String name = xmlpp.getName();
            while (!(eventType == XmlPullParser.END_TAG && "my-room-call-bridge".equals(name))) {
                eventType = xmlpp.next();
                name = xmlpp.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if ("dial".equals(name)) {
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
                        myRoomCallBridge.markAutoProvisioned();
                    }
                }
            }
            return myRoomCallBridge;
        }
    }

    private static final class CallBridgeProvider implements m {

        /**
         * @see org.jivesoftware.a.e.m#a(XmlPullParser)
         */
        @Override
        public final s a(final XmlPullParser xmlpp) throws Exception {
            new CallBridgeParser();
            return CallBridgeParser.parseBridge(xmlpp);
        }
    }
}
