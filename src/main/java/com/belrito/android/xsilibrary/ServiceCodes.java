/*
 * Translates between service display names and numeric service codes: a fixed name-to-code table
 * answers getServiceCode, and a switch answers getServiceName with compact identifiers.
 */
package com.belrito.android.xsilibrary;

import java.util.HashMap;

public final class ServiceCodes {
	/**
	 * Filled by an instance initializer of an anonymous HashMap subclass; keys are exact,
	 * case-sensitive display names, and the three Call Center tiers all share 216, so the code
	 * alone cannot tell them apart.
	 */
	static final HashMap<String, Integer> serviceCodes = new HashMap<String, Integer>()
	{
		{
			put("Do Not Disturb", 200);
			put("Call Forwarding Always", 201);
			put("Call Forwarding No Answer", 202);
			put("Call Forwarding Busy", 203);
			put("Call Forwarding Not Reachable", 204);
			put("Remote Office", 205);
			put("Calling Line ID Delivery Blocking", 206);
			put("BroadWorks Anywhere", 207);
			put("BroadWorks Mobility", 208);
			put("Simultaneous Ring Personal", 211);
			put("Call Waiting", 212);
			put("Third-Party Voice Mail Support", 215);
			put("Voice Messaging User", 214);
			put("Call Recording", 219);
			put("Client License 19", 210);
			put("Sequential Ring", 213);
			put("Call Center - Basic", 216);
			put("Call Center - Standard", 216);
			put("Call Center - Premium", 216);
			put("Basic Call Logs", 217);
			put("Enhanced Call Logs", 218);
			put("Personal Assistant", 222);
		}
	};
	
	public static String getServiceName(int serviceCode) {
		String codeName = "Unknown";
		
		// Covers only some codes; any other value falls through and yields Unknown, including
		// codes the table above does hold, such as 207 or 216.
		switch (serviceCode) {
			case 200:
				codeName = "DoNotDisturb";
				break;
			case 201:
				codeName = "CallForwardingAlways";
				break;
			case 202:
				codeName = "CallForwardingNoAnswer";
				break;
			case 203:
				codeName = "CallForwardingBusy";
				break;
			case 204:
				codeName = "CallForwardingNotReachable";
				break;
			case 205:
				codeName = "RemoteOffice";
				break;
			case 206:
				codeName = "CallingLineIDDeliveryBlocking";
				break;
			case 214:
				codeName = "VoiceMessaging";
				break;
			case 220:
				codeName = "Greetings";
				break;
			case 221:
				codeName = "VoiceMessagingMessages";
				break;
			case 215:
				codeName = "ThirdpartyVoiceMailSupport";
				break;
			case 222:
				codeName = "personalassistant";
				break;
		}
		return codeName;
	}
	public static Integer getServiceCode(String serviceName) {
		// Returns null, not a code, when the name is absent, so unboxing the result straight into
		// an int would throw.
		return serviceCodes.get(serviceName);
	}

}
