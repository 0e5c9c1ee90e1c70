/*
 * Wraps a native WebSocket client. The static initializer loads four native libraries in a fixed
 * order and records whether every load succeeded. If any load failed, the constructor refuses to
 * build an instance; otherwise it sets up native state through initInstance(). Opening, sending,
 * pinging, closing and state queries all run in native code, and finalize() passes the instance to
 * release() when it is collected.
 */
package com.belrito.websockets;

import android.util.Log;

import java.util.ArrayList;

/**
 * Web_Socket object.
 *
 */
public class WebSocket {
    /**
     * Indicator whether libraries loaded successfully or not.
     */
    private static final boolean librariesLoaded;

    /* load libraries */
    static {
        // Stays false unless all four loads complete, so a failure partway through the sequence
        // leaves the flag false.
        boolean isLoaded = false;
        try {
            System.loadLibrary("UCLoggerCore");
            System.loadLibrary("UCUtilsCore");
            System.loadLibrary("websockets");
            /* now load WebSockets library itself. */
            System.loadLibrary("UCWebSocketsCore");

            isLoaded = true;
        } catch (Exception exc) {
            Log.e("WebSocket", "Failed to load library", exc);
        } catch (UnsatisfiedLinkError err) {
            Log.e("WebSocket", "Failed to load library", err);
        }
        librariesLoaded = isLoaded;
    }

    private final ArrayList<Object> callbacks = new ArrayList<Object>();

    /**
     * Constructs a new instance.
     */
    public WebSocket() throws Exception {
        // The flag is fixed once the class is loaded, so after a failed load every construction
        // throws.
        if (!librariesLoaded) {
            throw new Exception("Failed to load library");
        }
        initInstance();
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    private native void initInstance();

    public native void release();

    public native boolean isValid();

    private native boolean internalOpen(String url, String[] protocols, String[] caFiles, boolean verifySslPeer);

    public native void ping(byte[] data);

    public native int getState();

    public native int getCloseCode();

    public native String getCloseReason();

    private static native boolean addCertificate(byte[] certBytes);

    public native void close(int status, String reason);

    public native String getNegotiatedProtocol();

    private native void attachCallbacks();

    private native void detachCallbacks();

    public native boolean sendTextMessage(String message);

    public native boolean sendBinaryMessage(byte[] message);

}
