package com.belrito.android.common.calls;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.common.settings.LocalizedNumber;
import com.belrito.android.xsilibrary.conference.ConferenceNumber;

import java.util.ArrayList;

/**
 * Places calls from a screen: voice, video, voicemail, test and feature-code calls. Emergency
 * numbers go to the phone's dialer, or - when the configuration allows them over VoIP only -
 * through the Wi-Fi warning first; the "mobile" dialing option (2) also uses the phone's dialer.
 */
public final class CallHelper {

	/** Server feature access codes for call pull and call park retrieve. */
	private static final String CALL_PULL_CODE = "*11";
	private static final String CALL_PARK_RETRIEVE_CODE = "*88";

	private final Activity activity;

	public CallHelper(Activity activity) {
		this.activity = activity;
	}

	public void makeVoiceCall(String number) {
		if (TextUtils.isEmpty(number)) {
			return;
		}
		AppSettings settings = CallController.getInstance().getUCConfiguration();
		if (settings != null && settings.isEmergencyNumber(number)) {
			if (settings.isEmergencyDialVoipOnly()) {
				Call911Manager.showWifiWarning(activity, number);
			} else {
				openPhoneDialer(number);
			}
		} else if (CallSettings.getInstance().getOutgoingCallOption() == 2) {
			openPhoneDialer(number);
		} else {
			CallController.getInstance().placeCall(number, false);
		}
	}

	/** The dialing method is chosen by the outgoing call option, as for makeVoiceCall. */
	public void makeVoiceCallAsk(String number) {
		makeVoiceCall(number);
	}

	public void makeVideoCall(String number) {
		if (!TextUtils.isEmpty(number)) {
			AppSettings settings = CallController.getInstance().getUCConfiguration();
			if (settings != null && settings.isEmergencyNumber(number)) {
				makeVoiceCall(number);
			} else {
				CallController.getInstance().placeCall(number, true);
			}
		}
	}

	/** The user confirmed the emergency warning: dialed over VoIP. */
	public void makeVoIPCallBypassEmergencyCheck(String number) {
		CallController.getInstance().placeCall(number, false);
	}

	public void makeVoiceCall(String number, ConferenceNumber conference) {
		makeVoiceCall(number);
	}

	public void makeVoiceCallToURL(String url, ConferenceNumber conference) {
		CallController.getInstance().placeCall(url, false);
	}

	/** Calls the configured voicemail number; nothing happens without one. */
	public void makeVoicemailCall() {
		String number = CallController.getInstance().getUCConfiguration().getVoicemailCenterNumber();
		if (!TextUtils.isEmpty(number)) {
			CallController.getInstance().placeCall(number, false);
		}
	}

	/** Call type "video" places a video call, anything else a voice call. */
	public void makeUrlSchemeCall(String address, String callType) {
		if ("video".equalsIgnoreCase(callType)) {
			makeVideoCall(address);
		} else {
			makeVoiceCall(address);
		}
	}

	public void handleCallPull() {
		CallController.getInstance().placeCall(CALL_PULL_CODE, false);
	}

	public void handleCallParkRetrieve() {
		CallController.getInstance().placeCall(CALL_PARK_RETRIEVE_CODE, false);
	}

	/** Calls the first configured test number. */
	public void handleTestCall() {
		ArrayList<LocalizedNumber> numbers = CallController.getInstance().getUCConfiguration().getTestNumbers();
		if (numbers != null && !numbers.isEmpty()) {
			CallController.getInstance().placeCall(numbers.get(0).getNumber(), false);
		}
	}

	private void openPhoneDialer(String number) {
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
	}
}
