package com.belrito.android.common.calls;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.settings.AppPreferences;
import com.belrito.android.common.settings.CallPreferences;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.ReleaseVersion;
import com.belrito.android.xsilibrary.core.UserServiceData;

import org.belrito.common.ui.R;

/**
 * Call-settings state given by the XSI server (server version, cached call settings, service,
 * Anywhere and Mobility data) plus the user's call choices kept in preferences (outgoing call
 * option 0 call-through, 1 call-back, 2 mobile, 3 VoIP, 4 ask; own number; VoIP over cellular).
 */
public final class CallSettings {

	private static CallSettings instance;

	private ReleaseVersion serverVersion;
	private UserServiceData serviceInfo;
	private AnywhereData anywhereData;
	private MobilityData mobilityData;
	private boolean identityEnabled;
	private boolean hasRemoteOffice;
	private boolean myTelephoneNumberShown;

	public static synchronized CallSettings getInstance() {
		if (instance == null) {
			instance = new CallSettings();
		}
		return instance;
	}

	private CallSettings() {
	}

	// Server version

	public synchronized boolean hasBroadworksVersion() {
		return serverVersion != null;
	}

	public synchronized void setBroadWorksVersion(ReleaseVersion version) {
		this.serverVersion = version;
	}

	/** False while the version is unknown. */
	public synchronized boolean isBroadWorksVersionAbove20() {
		return serverVersion != null && serverVersion.getMajor() > 20;
	}

	/** False while the version is unknown. */
	public synchronized boolean isBroadWorksVersionAbove21() {
		return serverVersion != null && serverVersion.getMajor() > 21;
	}

	// Data read from the server

	/** The call settings last fetched from the server, or null before the first fetch. */
	public CallSettingsData getCachedCallSettingsData() {
		return SessionUtils.getCallSettingsData();
	}

	public synchronized void setServiceInfo(UserServiceData serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public synchronized void setAnywhereData(AnywhereData anywhereData) {
		this.anywhereData = anywhereData;
	}

	public synchronized void setMobilityData(MobilityData mobilityData) {
		this.mobilityData = mobilityData;
	}

	public synchronized void setIdentityEnabled(boolean enabled) {
		this.identityEnabled = enabled;
	}

	public synchronized void setHasRemoteOffice(boolean hasRemoteOffice) {
		this.hasRemoteOffice = hasRemoteOffice;
	}

	public synchronized void setMyTelephoneNumberShown(boolean shown) {
		this.myTelephoneNumberShown = shown;
	}

	/** Video calls need the video device type in the service list the server gave. */
	public boolean isVideoEnabled() {
		CallSettingsData data = getCachedCallSettingsData();
		String type = data == null ? null : data.getMobileDeviceType();
		return type != null && type.endsWith("- video");
	}

	// User choices

	/** -1 until the user or the VoIP-mode switch chose an option. */
	public int getOutgoingCallOption() {
		return AppPreferences.getOutgoingCallOption();
	}

	public void setOutgoingCallOption(int option) {
		AppPreferences.setOutgoingCallOption(option);
	}

	/** Empty when no own number was entered. */
	public String getOwnPhoneNumber() {
		return CallPreferences.getOwnPhoneNumber();
	}

	public void setOwnPhoneNumber(String number) {
		CallPreferences.setOwnPhoneNumber(number);
	}

	/** Call-back needs the own number the server rings first. */
	public boolean canCallBack() {
		return !TextUtils.isEmpty(getOwnPhoneNumber());
	}

	/** Call-through dials from the own mobile number, so it needs that number too. */
	public boolean canCallThrough() {
		return !TextUtils.isEmpty(getOwnPhoneNumber());
	}

	public void setVOIPOverCellularState(boolean enabled) {
		CallPreferences.setVoipOverCellularEnabled(enabled);
	}

	/** The label of the current VoIP-over-cellular state. */
	public String getVOIPOverCellularState(Context context) {
		return context.getString(CallPreferences.isVoipOverCellularEnabled()
				? R.string.call_setting_on : R.string.call_setting_off);
	}
}
