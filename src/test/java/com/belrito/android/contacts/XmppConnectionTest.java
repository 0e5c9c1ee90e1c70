package com.belrito.android.contacts;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;

import android.view.View;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.login.LoginFlowTest;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chat connection's life after login, against Prosody. */
@RunWith(RobolectricTestRunner.class)
public class XmppConnectionTest extends WithXmpp {

    @Test
    public void loginConnectsToXmppAndClearsTheBanner() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                return app.isXmppConnected()
                        && main.findViewById(R.id.connectivity_bar).getVisibility() == View.GONE;
            }
        });
    }
}
