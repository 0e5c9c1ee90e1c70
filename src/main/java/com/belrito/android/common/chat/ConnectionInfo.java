package com.belrito.android.common.chat;

/**
 * Where the screen sharing of a chat is served: server URL, port and sharing room.
 */
public final class ConnectionInfo {

    private final String url;
    private final int port;
    private final String roomId;

    public ConnectionInfo(String url, int port, String roomId) {
        this.url = url;
        this.port = port;
        this.roomId = roomId;
    }

    public String getUrl() {
        return url;
    }

    public int getPort() {
        return port;
    }

    public String getRoomId() {
        return roomId;
    }
}
