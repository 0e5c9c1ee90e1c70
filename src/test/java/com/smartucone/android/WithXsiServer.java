package com.smartucone.android;

import android.text.TextUtils;

import com.belrito.android.common.login.LoginFlowTest;
import com.belrito.android.common.settings.SessionUtils;
import com.smartucone.android.stubs.AndroidKeyStoreProvider;
import com.smartucone.android.stubs.XsiServer;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Base of the tests that talk to the XSI stand-in: the host's keystore and the server. Each test
 * ends signed out, so no chat session or push registration of one test lives on into the next.
 */
public abstract class WithXsiServer {
    private static XsiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        AndroidKeyStoreProvider.install();
        server = StartApp.startServer();
    }

    @After
    public void signOut() throws Exception {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        if (app != null && app.getConnectionManager() != null) {
            app.endSession();
            LoginFlowTest.waitFor(new LoginFlowTest.Condition() {
                // The chat push registration is released on a thread of its own, which would
                // otherwise take the next test's UMS client.
                public boolean holds() {
                    return !app.isXmppConnected() && TextUtils.isEmpty(SessionUtils.getStoredDeviceId());
                }
            });
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
