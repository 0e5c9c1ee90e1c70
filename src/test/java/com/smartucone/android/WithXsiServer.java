package com.smartucone.android;

import android.os.Looper;
import android.provider.Settings;

import com.belrito.android.common.login.LoginFlowTest;
import com.smartucone.android.stubs.AndroidKeyStoreProvider;
import com.smartucone.android.stubs.XsiServer;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Base of the tests that talk to the XSI stand-in: the host's keystore and the server. Each test
 * ends signed out, so no chat session of one test lives on into the next.
 */
public abstract class WithXsiServer {
    private static XsiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        AndroidKeyStoreProvider.install();
        server = StartApp.startServer();
    }

    /** The device keeps Wi-Fi on during sleep, so the main screen asks nothing about it. */
    @Before
    public void wifiNeverSleeps() {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
    }

    @After
    public void signOut() throws Exception {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        if (app != null && app.getConnectionManager() != null) {
            app.endSession();
            LoginFlowTest.waitFor(new LoginFlowTest.Condition() {
                public boolean holds() {
                    return !app.isXmppConnected();
                }
            });
            // What the sign-out still posts to the main thread runs in this test, not in the next one's set-up.
            for (int i = 0; i < 10; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(30);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
