package com.belrito.android.common.push;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Base for parsed push payloads. The type string passed by each subclass decides how the push is
 * dispatched.
 */
public abstract class PushNotification {
	
	/**
	 * Matched against the "type" field of incoming data. Dispatch code uses equals for most types
	 * but equalsIgnoreCase for NewCall and Dereg, so case matters only for the others.
	 */
	public static String TYPE_NEW_CALL		= "NewCall";
	public static String TYPE_VOICEMAIL		= "MWI";
	public static String TYPE_RING_SPLASH	= "RngSplsh";
	public static String TYPE_CALL_UPDATE	= "CallUpd";
	public static String TYPE_DEREGISTER	= "Dereg";
	public static String TYPE_NEW_TEXT		= "NewText";
	public static String TYPE_MSG_READ		= "MsgRead";
	public static String TYPE_VCARD			= "vCard";
	public static String TYPE_CONTACT_STORE	= "ContactStore";
	public static String TYPE_SELF_PRESENCE	= "SelfPresence";
	public static String TYPE_MUC_INVITE	= "MucInvite";
	public static String TYPE_GC_JOIN		= "GcJoin";
	public static String TYPE_UCC			= "UCC";
	
	private String type;
	
	public PushNotification(String type) {
		this.type = type;
	}
	
	public final String getType() {
		return type;
	}
	
	
	/**
	 * Get push data value for a specific key. If value for a given key is empty 
	 * then return default value. 
	 * 
	 * @param data Push data source.
	 * @param key Push data key.
	 * @param defaultValue String to return if value for given key is empty string.
	 *   
	 * @return Push string value for a given key or default string value if present value is empty.
	 */
	public static String getValueOrDefault(HashMap<String, String> data, String key, String defaultValue) {
		// Both null and "" yield the default. For example, {"newVM": ""} with default "0" gives
		// "0". A key absent from the map behaves the same way.
		String value = data.get(key);
		if (TextUtils.isEmpty(value)) {
			return defaultValue;
		} else {
			return value;
		}
	}
}
