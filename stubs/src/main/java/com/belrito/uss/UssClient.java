/*
 * Stand-in for the screen-sharing (USS) client and engine (outside code no registry serves). The
 * sharing protocol and its renderer are not rebuilt: a session is a TCP connection to the sharing
 * server, whose state is reported to the listener.
 */
package com.belrito.uss;

import android.view.View;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the screen-sharing sessions by room: {@link #init} binds a room to the view that shows it,
 * {@link #start} connects to the sharing server and reports state 1 (connected) or 9 with reason 1
 * (could not connect), {@link #stop} closes the room's session and reports state 0.
 */
public class UssClient {

    public static final int STATE_STOPPED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_ENDED = 9;
    public static final int REASON_CONNECT_FAILED = 1;

    private static final int CONNECT_TIMEOUT = 10000;

    private final Map<String, View> views = new HashMap<String, View>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();

    private static final class Session {
        Socket socket;
        IUssCallbacksListener listener;
    }

    public synchronized void init(View view, String room) {
        views.put(room, view);
    }

    public void start(String url, int port, String userName, String room, IUssCallbacksListener listener) {
        Session session = new Session();
        session.listener = listener;
        String host = url;
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        int slash = host.indexOf('/');
        if (slash >= 0) {
            host = host.substring(0, slash);
        }
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            session.socket = socket;
        } catch (IOException | IllegalArgumentException e) {
            if (listener != null) {
                listener.onStateChanged(STATE_ENDED, REASON_CONNECT_FAILED, room);
            }
            return;
        }
        synchronized (this) {
            sessions.put(room, session);
        }
        if (listener != null) {
            listener.onStateChanged(STATE_CONNECTED, 0, room);
        }
    }

    public void stop(String room) {
        Session session;
        synchronized (this) {
            session = sessions.remove(room);
            views.remove(room);
        }
        if (session == null) {
            return;
        }
        try {
            session.socket.close();
        } catch (IOException e) {
            // closed anyway
        }
        if (session.listener != null) {
            session.listener.onStateChanged(STATE_STOPPED, 0, room);
        }
    }
}
