package com.welmelin.android.common.ui.setting;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static com.welmelin.android.common.ui.setting.AnywhereTest.clickRow;
import static com.welmelin.android.common.ui.setting.AnywhereTest.press;
import static com.welmelin.android.common.ui.setting.AnywhereTest.settings;
import static com.welmelin.android.common.ui.setting.AnywhereTest.waitRow;
import static com.welmelin.android.common.ui.setting.AnywhereTest.waitOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.smartucone.android.R;
import com.smartucone.android.WithXsiServer;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Own number and persona, dialing service, VoIP over cellular and the mobility screen. */
@RunWith(RobolectricTestRunner.class)
public class MobilityTest extends WithXsiServer {

    private static void check(int radio) {
        ShadowDialog.getLatestDialog().findViewById(radio).performClick();
    }

    @Test
    public void personaDialingServiceVoipOverCellularAndMobilityAreSaved() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        final XsiClient xsi = ClientCommonApplication.getInstance().getXsiClient();
        Activity settings = settings(main);
        ClientCommonApplication app = ClientCommonApplication.getInstance();

        // Persona without an own number: the number is asked first, then the personal persona is
        // set on the mobile identity of that number.
        clickRow(settings, R.string.callsettings_dual_persona_dialog_title);
        press(R.string.set_number);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.configdialogedit)).setText("+1 555 010 3001");
        press(R.string.call_ok);
        assertEquals("+15550103001", CallSettings.getInstance().getOwnPhoneNumber());
        check(R.id.persona_management_personal);
        waitFor(() -> SessionUtils.getPersonaType() == 1);
        waitRow(settings, R.string.callsettings_dual_persona_dialog_title,
                app.getString(R.string.dual_persona_personal, "+15550103001"));

        // Dialing service: call-back; VoIP over cellular (on until chosen): off.
        clickRow(settings, R.string.callsettings_broadworks_dialing_service);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.mobility_callback) != null);
        check(R.id.mobility_callback);
        press(R.string.call_ok);
        waitRow(settings, R.string.callsettings_broadworks_dialing_service,
                app.getString(R.string.callsettings_broadworks_option_call_back));
        waitRow(settings, R.string.callsettings_voip_calls, app.getString(R.string.call_setting_on));
        clickRow(settings, R.string.callsettings_voip_calls);
        check(R.id.voip_over_cellular_off);
        press(R.string.call_ok);
        assertFalse(SessionUtils.isVoipOverCellularEnabled());
        waitRow(settings, R.string.callsettings_voip_calls, app.getString(R.string.call_setting_off));

        // Mobility screen: a switch is saved on the server.
        final Activity mobility = Robolectric.buildActivity(MobilitySettingsActivity.class,
                clickRow(settings, R.string.mobility_enabled)).setup().get();
        final CheckBox clickToDial = (CheckBox) mobility.findViewById(R.id.mobility_click_to_dial);
        waitFor(() -> clickToDial.isEnabled() && ((CheckBox) mobility.findViewById(R.id.mobility_active)).isChecked());
        clickToDial.performClick();
        waitOn(() -> xsi.getMobilityData(true).isAlertClickToDial());
        clickToDial.performClick();
        waitOn(() -> !xsi.getMobilityData(true).isAlertClickToDial());
    }
}
