package com.belrito.android.common.settings;

import android.content.Context;

import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public interface AppConfig {
    /**
     * Interface fields are implicitly public static final, so this context is captured once and
     * shared by every initializer below.
     */
    Context appContext = ClientCommonApplication.getAppContext();
    /**
     * Boolean.parseBoolean yields true only for the text "true" in any letter case; any other
     * resource value, such as "yes" or "1", gives false.
     */
    boolean allowAllHttpsCertificates = Boolean.parseBoolean(appContext.getString(R.id.allow_all_https_certificates));
    boolean saveCrashesLocally = Boolean.parseBoolean(appContext.getString(R.id.save_crashes_locally));
    boolean disableLogging = Boolean.parseBoolean(appContext.getString(R.id.disable_logging));
    boolean preventRunningOnRootedDevice = Boolean.parseBoolean(appContext.getString(R.id.should_prevent_running_on_rooted_device));
    boolean showWifiWarningDialog = Boolean.parseBoolean(appContext.getString(R.id.show_wifi_warning_dialog));
    boolean deviceLock = Boolean.parseBoolean(appContext.getString(R.string.device_lock));
    boolean enableRememberPasswordOption = Boolean.parseBoolean(appContext.getString(R.string.enable_remember_password_option));
    boolean showRegionUrl = Boolean.parseBoolean(appContext.getString(R.string.show_region_url));
    boolean showPhoneNumberOnLogin = Boolean.parseBoolean(appContext.getString(R.string.show_phone_number_on_login));

    String defaultContactDomain = appContext.getString(R.id.defaultcontactdomain);
    String formFactor = appContext.getString(R.string.form_factor);
    String loginUrl = appContext.getString(R.string.login_url);
    String xsiActionsPath = appContext.getString(R.string.xsi_actions_path);
    String ssoContext = appContext.getString(R.string.sso_context);
    String deviceTypeMobile = appContext.getString(R.string.device_type_mobile);
    String deviceTypeTablet = appContext.getString(R.string.device_type_tablet);
    String helpLink = appContext.getString(R.string.helplink);
    String helpLinkTablet = appContext.getString(R.string.helplinktablet);
    String troubleshootingEmail = appContext.getString(R.string.troubleshooting_email);
}
