/*
 * A daemon thread sleeps the interval, sends one ping IQ and waits for any reply with the same
 * packet ID. A missing reply calls the listener once and ends the thread. stopPinging sets the
 * volatile flag and interrupts the sleep, and a dropped connection also ends the loop without a
 * ping.
 */
package com.belrito.xmpp.android.iq;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Sends an XEP-0199 ping to the server at a fixed interval and reports a missing answer.
 */
final class XmppPinger extends Thread {

    private final Connection connection;
    private final PingFailedListener listener;
    private final long intervalMs;
    /**
     * Volatile so the loop sees a stop set on another thread.
     */
    private volatile boolean stopped;

    XmppPinger(Connection connection, PingFailedListener listener, long intervalMs) {
        super("XmppPinger");
        this.connection = connection;
        this.listener = listener;
        this.intervalMs = intervalMs;
        setDaemon(true);
    }

    void stopPinging() {
        stopped = true;
        interrupt();
    }

    /** One ping; any answer, even an error, shows the server is there. */
    boolean ping() {
        IQ ping = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<ping xmlns='urn:xmpp:ping'/>";
            }
        };
        ping.setType(IQ.Type.GET);
        ping.setTo(connection.getServiceName());
        // The collector exists before the send, so an early reply is still caught; the finally
        // cancels it on every path.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
        try {
            connection.sendPacket(ping);
            // Null once the reply timeout passes with no matching packet.
            Packet reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            return reply != null;
        } finally {
            collector.cancel();
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            try {
                sleep(intervalMs);
            } catch (InterruptedException e) {
                return;
            }
            // Checked again because a stop or disconnect may happen during the sleep.
            if (stopped || !connection.isConnected()) {
                return;
            }
            if (!ping()) {
                listener.pingFailed();
                return;
            }
        }
    }
}
