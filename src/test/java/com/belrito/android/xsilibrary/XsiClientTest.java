package com.belrito.android.xsilibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;

import com.smartucone.android.WithXsiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How XsiClient tells the server's answers apart: the login screens rest on these. */
@RunWith(RobolectricTestRunner.class)
public class XsiClientTest extends WithXsiServer {
    private static final String ACTIONS = "http://127.0.0.1:8090/xsi-actions";

    private static XsiClient client(String url, String user, String password) {
        return new XsiClient(RuntimeEnvironment.getApplication(), url, user, password);
    }

    @Test
    public void failuresAreToldApart() throws Exception {
        // An unknown user must fail as a general HTTP error and not as an unauthorized one; the
        // fail() after the call catches a call that unexpectedly succeeds.
        try {
            client(ACTIONS, "nobody@example.com", "x").getUserProfile();
            fail();
        } catch (UnauthorizedXsiException e) {
            fail("an unknown user is not a wrong password");
        } catch (HttpXsiException expected) {
        }
        try {
            // Nothing is expected to listen on port 1 of the loopback address, so the connection
            // is refused before any HTTP exchange, and that must surface as a network problem.
            client("http://127.0.0.1:1/xsi-actions", "alice@example.com", "alice-pass").getUserProfile();
            fail();
        } catch (NetworkProblemException expected) {
        }
    }

    @Test
    public void onlyWebUrlsAreServers() {
        // Surrounding spaces are accepted, an ftp scheme is rejected, and so is an http URL with
        // no host after the scheme.
        assertTrue(XsiClient.isValidUrl(" https://xsi.example.com "));
        assertFalse(XsiClient.isValidUrl("ftp://xsi.example.com"));
        assertFalse(XsiClient.isValidUrl("http://"));
    }
}
