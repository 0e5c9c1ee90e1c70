/*
 * Stand-in for the screen-sharing (USS) client and engine (outside code no registry serves). Neither
 * the sharing server nor the renderer is rebuilt: a session is kept by room, nothing is drawn, and
 * its state, screen ratio and sharer are reported to the listener from what the calls give.
 */
package com.belrito.uss;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the screen-sharing sessions by room: {@link #init} binds a room to the view that shows it,
 * {@link #start} reports state 1 (connected), the sharer and the 16:9 ratio of the stand-in's
 * shared screen, or state 9 with reason 1 when it has no server address (URL and port);
 * {@link #stop} ends the room's session and reports state 0.
 */
public class UssClient {

    public static final int STATE_STOPPED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_ENDED = 9;
    public static final int REASON_CONNECT_FAILED = 1;

    /** Width over height of the stand-in's shared screen. */
    public static final double SCREEN_RATIO = 16.0 / 9.0;

    private final Map<String, View> views = new HashMap<String, View>();
    private final Map<String, IUssCallbacksListener> sessions = new HashMap<String, IUssCallbacksListener>();

    public synchronized void init(View view, String room) {
        views.put(room, view);
    }

    /**
     * The sharer is not known without the server: it is reported as id 0, named after the room.
     */
    public void start(String url, int port, String userName, String room, IUssCallbacksListener listener) {
        if (url == null || url.length() == 0 || port <= 0 || port > 65535) {
            if (listener != null) {
                listener.onStateChanged(STATE_ENDED, REASON_CONNECT_FAILED, room);
            }
            return;
        }
        synchronized (this) {
            sessions.put(room, listener);
        }
        if (listener != null) {
            listener.onStateChanged(STATE_CONNECTED, 0, room);
            listener.onSharerInfoUpdate(0, room, room);
            listener.onRatioUpdated(SCREEN_RATIO, room);
        }
    }

    public void stop(String room) {
        IUssCallbacksListener listener;
        synchronized (this) {
            if (!sessions.containsKey(room)) {
                return;
            }
            listener = sessions.remove(room);
            views.remove(room);
        }
        if (listener != null) {
            listener.onStateChanged(STATE_STOPPED, 0, room);
        }
    }
}
