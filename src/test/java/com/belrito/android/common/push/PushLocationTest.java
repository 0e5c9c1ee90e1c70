package com.belrito.android.common.push;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertTrue;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.settings.CallPreferences;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.smartucone.android.R;
import com.smartucone.android.WithXsiServer;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * After the push registration the own number's Anywhere location, mobile identity and remote
 * office are switched on; the VoIP-mode switch turns them off again; each time a toast sums it up.
 */
@RunWith(RobolectricTestRunner.class)
public class PushLocationTest extends WithXsiServer {

    private static boolean all(XsiClient xsi, boolean on) throws Exception {
        return xsi.getLocation("+15550103001").isActive() == on && xsi.getMobileIdentities().get(0).isEnabled() == on
                && xsi.fetchFeatureData(205).isEnabled() == on;
    }

    @Test
    public void registrationAndVoipModeSwitchTheOwnNumbersLocations() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        final XsiClient xsi = app.getXsiClient();
        CallSettings.getInstance().setOwnPhoneNumber("+15550103001");
        xsi.saveFeatureData(205, new CallForwardData(false, "+15550103001", false, 0));
        app.getAppSettings().setPnEnabled(true); // as provisioned for push, without its registration
        String anywhere = app.getString(R.string.callsettings_broadworks_anywhere);
        String mobility = app.getString(R.string.mobility_enabled);
        String remoteOffice = app.getString(R.string.callsettings_remote_office);
        try {
            // VoIP mode off before push is registered: nothing is switched yet.
            main.onCallCommand(2);
            waitFor(() -> !CallPreferences.isVoipModeActive());
            new RegisterCallback("token", "registration").onRequestFinished(0, null, 200, null);
            final String on = app.getString(R.string.push_notification_enable_all, anywhere, mobility, remoteOffice);
            waitFor(() -> on.equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(all(xsi, true));

            main.onCallCommand(2);
            final String off = app.getString(R.string.push_notification_disable_all, anywhere, mobility, remoteOffice);
            waitFor(() -> off.equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(all(xsi, false));
        } finally {
            xsi.saveFeatureData(205, new CallForwardData(false, null, false, 0));
            CallController.getInstance().onPNRegisterFailed();
        }
    }
}
