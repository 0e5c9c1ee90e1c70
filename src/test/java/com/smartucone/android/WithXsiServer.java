package com.smartucone.android;

import com.smartucone.android.stubs.AndroidKeyStoreProvider;
import com.smartucone.android.stubs.XsiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base of the tests that talk to the XSI stand-in: the host's keystore and the server. */
public abstract class WithXsiServer {
    private static XsiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        AndroidKeyStoreProvider.install();
        server = StartApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
