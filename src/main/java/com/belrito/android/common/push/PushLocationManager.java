/*
 * Switches the XSI locations that ring the user's own phone number on or off to match whether VoIP
 * mode is active, and reports the outcome in a short toast. updatePushNotifications reads the own
 * number from CallSettings, then handles three kinds of location in turn: mobility (as mobile
 * identities or as one mobility record, chosen by server version), anywhere locations and remote
 * office. Each kind is looked up through one of the find methods, which check the cached call
 * settings and fetch current data from the XsiClient. A kind whose state differs from the target
 * is written back and flagged, and the flags choose the toast text.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.settings.CallPreferences;
import com.belrito.android.log.Logger;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.belrito.client.resources.R;

public class PushLocationManager {
    private static final String TAG = Logger.getClassTag(PushLocationManager.class);

    /**
     * Shows the toast only when locNumber possibly matches the own number: any libphonenumber
     * match type other than NO_MATCH and NOT_A_NUMBER counts, so EXACT_MATCH, NSN_MATCH and
     * SHORT_NSN_MATCH all do. With no own number set, nothing is shown.
     */
    public static void showLocationEnabledNotice(String locNumber) {
        String ownNumber = CallSettings.getInstance().getOwnPhoneNumber();
        if (!TextUtils.isEmpty(ownNumber)) {
            PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
            PhoneNumberUtil.MatchType endpointMatchType = pnu.isNumberMatch(ownNumber, locNumber);
            boolean possibleMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(endpointMatchType) &&
                                    !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(endpointMatchType);
            if(possibleMatch) {
                ToastUtils.showShortToast(CallController.getInstance().getContext(),
                        CallController.getInstance().getContext().getString(R.string.push_notification_location_enabled));
            }
        }
    }

    /**
     * Derives the target state once. For each location kind it either writes the target state to
     * the server and sets that kind's flag, or, when the state already matches and the target is
     * on, records that an active location exists. A failure in one kind is logged and does not
     * stop the next.
     */
    public static void updatePushNotifications() {
        CallController callController = CallController.getInstance();
        Context appContext = callController.getContext();
        if (callController.isAudioEnabled() &&
            (callController.arePNConnected() || callController.getUCConfiguration().isPushForVoipModeOnly()))
        {
            // The own-number locations are enabled unless VoIP mode is active
            boolean assertActive = callController.arePNConnected() || callController.getUCConfiguration().isPushForVoipModeOnly();
            // Because the enclosing test already passed, the first operand is always true here, so
            // only isVoipModeActive decides the target.
            if(!assertActive || !CallPreferences.isVoipModeActive()) {
                assertActive = true;
            } else {
                assertActive = false;
            }

            // Set only when a location already has the target state and that state is on; it
            // suppresses the no-locations toast at the end.
            boolean hasActiveLocation = false;
            String ownNumber = CallSettings.getInstance().getOwnPhoneNumber();
            if (!TextUtils.isEmpty(ownNumber)) {
                // Change flags for anywhere, mobility and remote office; each is set only after
                // that kind's new state has been sent to the server.
                boolean bwa = false;
                boolean bwm = false;
                boolean ro = false;
                XsiClient xsiClient = callController.getXsiRequestManager();
                try {
                    // Feature 208 gates both mobility paths. If the cached call settings are null
                    // this call throws, and the catch-all below logs it so the anywhere and remote
                    // office steps still run.
                    if (CallController.getInstance().getCachedCallSettingsData().isFeatureAvailable(208)) {
                        // The server version is fetched once and kept in CallSettings, because the
                        // version tests below decide which mobility request form is used.
                        if(!CallSettings.getInstance().hasBroadworksVersion()) {
                            CallSettings.getInstance().setBroadWorksVersion(xsiClient.fetchBroadWorksVersion());
                        }
                        if(CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                            // Above version 21, mobility is handled per mobile identity, and only
                            // while the mobility service as a whole is active.
                            if(xsiClient.getMobilityData(true).isActive()) {
                                for(MobileIdentity id: xsiClient.getMobileIdentities()) {
                                    if(StringUtils.arePhoneNumbersEqual(id.getPhoneNumber(), ownNumber)) {
                                        // Only identities whose number equals the own number are
                                        // switched. When the target is on, any enabled identity,
                                        // whether or not it has the own number, counts as an
                                        // active location.
                                        if(id.isEnabled() != assertActive) {
                                            xsiClient.setMobileIdentityEnabled(id.getId(), assertActive);
                                            CallSettings.getInstance().setIdentityEnabled(assertActive);
                                            bwm = true;
                                        } else if(assertActive) {
                                            if(id.isEnabled()) {
                                                hasActiveLocation = true;
                                            }
                                        }
                                    } else {
                                        if(assertActive) {
                                            if(id.isEnabled()) {
                                                hasActiveLocation = true;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Older servers have a single mobility record; the version-20 flag
                            // selects the request form for both the write and the read-back.
                            boolean isAboveR20 = CallSettings.getInstance().isBroadWorksVersionAbove20();
                            MobilityData mobilityData = findMobilityData(ownNumber);
                            if(mobilityData != null && mobilityData.isActive() != assertActive) {
                                mobilityData.setActive(assertActive);
                                xsiClient.setMobilityData(mobilityData, isAboveR20);
                                // After the write, the record is read back and cached in
                                // CallSettings so later reads reflect the server's state.
                                mobilityData = xsiClient.getMobilityData(isAboveR20);
                                CallSettings.getInstance().setMobilityData(mobilityData);
                                bwm = true;
                            } else if(assertActive && (mobilityData != null && mobilityData.isActive())) {
                                hasActiveLocation = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(TAG, "Can't handle mobility data", e);
                }
                try {
                    // The first anywhere location whose number possibly matches is toggled, and
                    // the full anywhere data is then refetched into CallSettings.
                    AnywhereLocation anywhereLocation = findAnywhereData(ownNumber);
                    if(anywhereLocation != null && anywhereLocation.isActive() != assertActive) {
                        anywhereLocation.setActive(assertActive);
                        xsiClient.updateLocation(anywhereLocation.getTelephoneNumber(), anywhereLocation);
                        AnywhereData anywhereData = xsiClient.getAnywhereData();
                        CallSettings.getInstance().setAnywhereData(anywhereData);
                        bwa = true;
                    } else if(assertActive && (anywhereLocation != null && anywhereLocation.isActive())) {
                        hasActiveLocation = true;
                    }
                } catch (XsiException e) {
                    Logger.logException(TAG, "Can't handle anywhere data", e);
                }
                try {
                    // When the controller says to ignore remote office, this step is skipped, so
                    // ro stays false and remote office cannot mark a location as active.
                    if(!callController.ignoreRemoteOffice()) {
                        CallForwardData remoteOfficeData = findRemoteOfficeData(ownNumber);
                        if(remoteOfficeData != null && remoteOfficeData.isEnabled() != assertActive) {
                            // The new CallForwardData keeps the number, ring splash and ring count
                            // and changes only the enabled flag; it is then saved as feature 205.
                            CallForwardData remoteOfficeDataWithSwitchedSettings = new CallForwardData(assertActive, remoteOfficeData.getNumber(),
                                                                                                       remoteOfficeData.isRingSplash(), remoteOfficeData.getRingCount());
                            xsiClient.saveFeatureData(205, remoteOfficeDataWithSwitchedSettings);
                            ro = true;
                        } else if(assertActive && (remoteOfficeData != null && remoteOfficeData.isEnabled())) {
                            hasActiveLocation = true;
                        }
                    }
                } catch (XsiException e) {
                    Logger.logException(TAG, "Can't handle remote office data", e);
                }
                // The enable strings are the default, and a false target swaps in the matching
                // disable strings, so the same branch chain below serves both directions.
                int enableAllLocations = R.string.push_notification_enable_all;
                int enableTwoLocations = R.string.push_notification_enable_both;
                int enableOneLocation = R.string.push_notification_enable_one;
                if(!assertActive) {
                    enableAllLocations = R.string.push_notification_disable_all;
                    enableTwoLocations = R.string.push_notification_disable_both;
                    enableOneLocation = R.string.push_notification_disable_one;
                }
                // The most flags are tested first. Example: mobility and remote office changed but
                // anywhere did not, so bwa is false and bwm and ro are true; the first test fails
                // and the second shows the two-location string with the mobility and remote office
                // names.
                if(bwa && bwm && ro) {
                    try {
                        ToastUtils.showShortToast(appContext, appContext.getString(enableAllLocations,
                                appContext.getString(R.string.callsettings_broadworks_anywhere),
                                appContext.getString(R.string.mobility_enabled),
                                appContext.getString(R.string.callsettings_remote_office)));
                    } catch (Exception e) {
                        // If formatting with the location names throws, the same string is shown
                        // without arguments.
                        ToastUtils.showShortToast(appContext, appContext.getString(enableAllLocations));
                    }
                } else if(bwm && ro) {
                    try {
                        ToastUtils.showShortToast(appContext, appContext.getString(enableTwoLocations,
                                appContext.getString(R.string.mobility_enabled),
                                appContext.getString(R.string.callsettings_remote_office)));
                    } catch (Exception e) {
                        ToastUtils.showShortToast(appContext, appContext.getString(enableTwoLocations));
                    }
                } else if(bwa && ro) {
                    try {
                        ToastUtils.showShortToast(appContext, appContext.getString(enableTwoLocations,
                                appContext.getString(R.string.callsettings_broadworks_anywhere),
                                appContext.getString(R.string.callsettings_remote_office)));
                    } catch (Exception e) {
                        ToastUtils.showShortToast(appContext, appContext.getString(enableTwoLocations));
                    }
                } else if(bwa && bwm) {
                    try {
                        ToastUtils.showShortToast(appContext, appContext.getString(enableTwoLocations,
                                appContext.getString(R.string.callsettings_broadworks_anywhere),
                                appContext.getString(R.string.mobility_enabled)));
                    } catch (Exception e) {
                        ToastUtils.showShortToast(appContext, appContext.getString(enableTwoLocations));
                    }
                } else if(bwa) {
                    try {
                        ToastUtils.showShortToast(appContext, appContext.getString(enableOneLocation,
                                appContext.getString(R.string.callsettings_broadworks_anywhere)));
                    } catch (Exception e) {
                        ToastUtils.showShortToast(appContext, appContext.getString(enableOneLocation));
                    }
                } else if(bwm) {
                    try {
                        ToastUtils.showShortToast(appContext, appContext.getString(enableOneLocation,
                                appContext.getString(R.string.mobility_enabled)));
                    } catch (Exception e) {
                        ToastUtils.showShortToast(appContext, appContext.getString(enableOneLocation));
                    }
                } else if(ro) {
                    try {
                        ToastUtils.showShortToast(appContext, appContext.getString(enableOneLocation,
                                appContext.getString(R.string.callsettings_remote_office)));
                    } catch (Exception e) {
                        ToastUtils.showShortToast(appContext, appContext.getString(enableOneLocation));
                    }
                } else if(assertActive && !hasActiveLocation) {
                    ToastUtils.showShortToast(appContext, appContext.getString(R.string.push_notification_no_locations));
                }
            } else {
                // Without an own number no location can be matched, so enabling reports that there
                // are no locations.
                if(assertActive) {
                    ToastUtils.showShortToast(appContext, appContext.getString(R.string.push_notification_no_locations));
                }
            }
        }
    }

    /**
     * Returns the fetched mobility data only if its mobile number possibly matches ownNumber. It
     * returns null when there are no cached call settings, when feature 208 is unavailable, when
     * the server returns null or when the numbers don't match. Each call fetches from the server.
     */
    public static MobilityData findMobilityData(String ownNumber) throws XsiException, NullPointerException {
        CallController callController = CallController.getInstance();
        CallSettingsData receivedSettingsData = callController.getCachedCallSettingsData();
        if(receivedSettingsData != null) {
            if(receivedSettingsData.isFeatureAvailable(208)) {
                XsiClient xsiClient = callController.getXsiRequestManager();
                boolean isAboveR20 = CallSettings.getInstance().isBroadWorksVersionAbove20();
                MobilityData mobilityData = xsiClient.getMobilityData(isAboveR20);
                if(mobilityData != null) {
                    PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
                    PhoneNumberUtil.MatchType endpointMatchType = pnu.isNumberMatch(ownNumber, mobilityData.getMobilePhoneNumber());
                    boolean possibleMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(endpointMatchType) &&
                                            !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(endpointMatchType);
                    if(possibleMatch) {
                        return mobilityData;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first identity equal to ownNumber by the StringUtils comparison, or null under
     * the same conditions as findMobilityData.
     */
    public static MobileIdentity findMobileIdentity(String ownNumber) throws XsiException, NullPointerException {
        CallController callController = CallController.getInstance();
        CallSettingsData receivedSettingsData = callController.getCachedCallSettingsData();
        if(receivedSettingsData != null) {
            if(receivedSettingsData.isFeatureAvailable(208)) {
                XsiClient xsiClient = callController.getXsiRequestManager();
                for(MobileIdentity id: xsiClient.getMobileIdentities()) {
                    if(StringUtils.arePhoneNumbersEqual(id.getPhoneNumber(), ownNumber)) {
                        return id;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks the anywhere locations in the order the server returns them and returns the first
     * whose number possibly matches ownNumber. It returns null with no cached settings, with
     * feature 207 unavailable, with null data, or when nothing matches.
     */
    public static AnywhereLocation findAnywhereData(String ownNumber) throws XsiException {
        CallController callController = CallController.getInstance();
        CallSettingsData receivedSettingsData = callController.getCachedCallSettingsData();
        if(receivedSettingsData != null) {
            if(receivedSettingsData.isFeatureAvailable(207)) {
                XsiClient xsiClient = callController.getXsiRequestManager();
                AnywhereData anywhereData = xsiClient.getAnywhereData();
                if(anywhereData != null) {
                    for(AnywhereLocation anywhereLocation: anywhereData.getLocations()) {
                        PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
                        PhoneNumberUtil.MatchType endpointMatchType = pnu.isNumberMatch(ownNumber, anywhereLocation.getTelephoneNumber());
                        boolean possibleMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(endpointMatchType) &&
                                                !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(endpointMatchType);
                        if(possibleMatch) {
                            return anywhereLocation;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fetches feature 205 as call-forward data and returns it only when its number is non-empty
     * and possibly matches ownNumber; otherwise it returns null.
     */
    public static CallForwardData findRemoteOfficeData(String ownNumber) throws XsiException {
        CallController callController = CallController.getInstance();
        CallSettingsData receivedSettingsData = callController.getCachedCallSettingsData();
        if(receivedSettingsData != null) {
            if(receivedSettingsData.isFeatureAvailable(205)) {
                XsiClient xsiClient = callController.getXsiRequestManager();
                CallForwardData remoteOfficeData = xsiClient.fetchFeatureData(205);
                if(remoteOfficeData != null) {
                    String number = remoteOfficeData.getNumber();
                    // An empty forwarding number is rejected here, before isNumberMatch is called.
                    if(!TextUtils.isEmpty(number)) {
                        PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
                        PhoneNumberUtil.MatchType endpointMatchType = pnu.isNumberMatch(ownNumber, number);
                        boolean possibleMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(endpointMatchType) &&
                                                !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(endpointMatchType);
                        if(possibleMatch) {
                            return remoteOfficeData;
                        }
                    }
                }
            }
        }
        return null;
    }
}
