/*
 * Wraps a set of gateway REST endpoints on top of the inherited Manager.sendRequest: message
 * changelog, read marking, device registration, presence show and free text, and version lookup.
 * Most public calls validate their arguments, build a URL-encoded path and an optional JSON body,
 * and return whether sendRequest accepted the request. Argument or encoding exceptions are logged
 * and turn into false. Responses come back through an IResultCallback that uses the static parse
 * and read helpers to turn the response Variant into a Status plus an optional payload for the
 * caller's ResultCallback. The read helpers swallow lookup failures and fall back to null, 0 or
 * false.
 */
package com.belrito.ums;

import android.text.TextUtils;

import com.belrito.android.log.Logger;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UmsManager extends Manager {

	/**
	 * The payload is a List of Message2 for getMessageChangeLog, Features for getVersion, and null
	 * for every other call. status is null when the response carries none of type, code or
	 * message.
	 */
	public interface ResultCallback {

		void onResult(int result, Status status, Object obj);

	}

	/**
	 * Fields stay null when the response lacks them. parseStatus never returns a Status with all
	 * three null.
	 */
	public static final class Status {

		public String type;
		public String code;
		public String message;

	}

	/**
	 * featureMap stays null unless the response holds a non-empty "features" map. Each key maps to
	 * its entries in response order.
	 */
	public static final class Features {

		public String version;
		public HashMap<String, List<FeatureEntry>> featureMap;

		public static final class FeatureEntry {

			public String featureName;
			public boolean enabled;

		}

	}

	/**
	 * compareTo orders messages by getSortTime alone, while equals and hashCode keep Object
	 * identity. Two distinct messages with the same sort time therefore compare as 0 but are not
	 * equal.
	 */
	public static final class Message2 implements Comparable {

		public String msgId;

		public String recipient;
		public String sender;
		public String messageType;
		public String language;

		public String body;
		/**
		 * Set through readTimestamp, so it holds defaultStamp unless a non-zero integer or a
		 * parsable string was found.
		 */
		public long stamp;
		public String participant;
		public String guestFirstName;
		public String guestLastName;

		public boolean isSender;
		public boolean read;

		public List<String> members;

		public String threadId;

		public long createdTs;
		public long updatedTs;

		@Override
		public int compareTo(Object obj) {
			Message2 myMSG = this;
			Message2 yourMSG = (Message2) obj;
			// Example: created 100 and updated 250 give sort time 250, which sorts after a message
			// with created 200 and updated 0. A non-Message2 argument fails the cast with
			// ClassCastException.
			return myMSG.getSortTime() > yourMSG.getSortTime() ? 1 : (myMSG.getSortTime() < yourMSG.getSortTime() ? -1 : 0);
		}

		public long getSortTime() {
			// Takes the later of the two timestamps. When both are missing, both equal
			// defaultStamp, so the result is -1 by default.
			return updatedTs > createdTs ? updatedTs : createdTs;
		}

		@Override
		public boolean equals(Object obj) {
			return super.equals(obj);
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}

		/**
		 * Shared and mutable: readTimestamp reads it at call time, so changing it affects only
		 * messages parsed afterwards.
		 */
		public static long defaultStamp = -1;

	}

	public static final String[] MESSAGE_TYPES = {
		"chat",
		"groupchat",
		"groupalias",
		"groupbroadcast",
		"groupalert"
	};

	/**
	 * Built once in the static block and passed to every sendRequest call, including calls that
	 * send no body.
	 */
	private static final Map<String, String> DEFAULT_HEADERS;

	static {
		HashMap<String, String> headers;

		headers = new HashMap();
		headers.put("content-type", "application/json; charset=utf-8");

		DEFAULT_HEADERS = headers;
	}

	public UmsManager(Settings settings) throws Exception {
		super(settings);

		enableMessageLogging(false);
	}

	public final boolean getMessageChangeLog(String udid, long sinceTs, ResultCallback callback) {
		boolean result;
		String request;

		result = false;

		try {
			// An empty udid throws into the catch below, so the method returns false and sends
			// nothing.
			requireNonEmpty(udid, "udid");

			// Example: udid "a b" with sinceTs 1700 gives /gateway/v2/msg/changelog/a+b/1700,
			// since URLEncoder encodes a space as plus.
			request
					= "/gateway/v2/msg/changelog/"
					+ URLEncoder.encode(udid, "UTF-8")
					+ "/"
					+ sinceTs;

			// true only means sendRequest accepted the request. The message list is built later by
			// MessageChangeLogCallback.
			result = sendRequest(request, DEFAULT_HEADERS, null, null, 1, new MessageChangeLogCallback(this, callback));

		} catch (Exception e) {
			Logger.logException("UmsManager", "getMessageChangeLog", e);
		}

		return result;

	}

	public final boolean markMessagesAsRead(String udid, String sender, List<String> msgIds, ResultCallback callback) {
		boolean result;
		String request;

		result = false;

		try {
			requireNonEmpty(udid, "udid");

			request
					= "/gateway/v2/msg/read/"
					+ URLEncoder.encode(udid, "UTF-8");

			JSONObject body;
			JSONArray msgArray;

			body = new JSONObject();
			msgArray = new JSONArray();

			// A null list and empty ids are skipped, so they contribute nothing to the array.
			if (msgIds != null) {
				for (String msgId : msgIds) {
					if (!TextUtils.isEmpty(msgId)) {
						JSONObject msg;
						msg = new JSONObject();
						msg.put("msgid", msgId);
						msgArray.put(msg);
					}
				}
			}

			// If no usable id remains, one placeholder entry with msgid "0" is sent together with
			// "from". "from" is written only here, so sender is ignored whenever real ids exist. A
			// null sender leaves "from" out, because JSONObject.put removes a key given null.
			if (msgArray.length() == 0) {
				JSONObject msg;
				msg = new JSONObject();
				msg.put("msgid", "0");

				body.put("from", sender);

				msgArray.put(msg);
			}

			body.put("readMessages", msgArray);

			// toString(2) pretty-prints the JSON with a two-space indent.
			result = sendRequest(request, DEFAULT_HEADERS, body.toString(2), null, 3, new IResultCallback() {
				@Override
				public final void onRequestFinished(int i, Variant msg, int j, Map<String, String> headers) {
					if (callback != null) {
						callback.onResult(i, parseStatus(msg), null);
					}
				}
			});

		} catch (Exception e) {
			Logger.logException("UmsManager", "markMessagesAsRead", e);
		}

		return result;

	}

	public final boolean registerDevice(String jid, String udid, String appId, String deviceType, String deviceVersion, String clientVersion, String token, ResultCallback callback) {
		boolean result;
		String request;

		result = false;

		try {
			requireNonEmpty(jid, "jid");
			requireNonEmpty(udid, "udid");

			request
					= "/gateway/v2/registration/"
					+ URLEncoder.encode(jid, "UTF-8")
					+ "/"
					+ URLEncoder.encode(udid, "UTF-8");

			JSONObject body;
			JSONObject registration;

			body = new JSONObject();
			registration = new JSONObject();

			// JSONObject.put drops keys whose value is null, so null token or device fields are
			// simply omitted from the registration object.
			registration.put("token", token);
			registration.put("app-id", appId);
			registration.put("device-type", deviceType);
			registration.put("device-version", deviceVersion);
			registration.put("client-version", clientVersion);

			body.put("registration", registration);

			result = sendRequest(request, DEFAULT_HEADERS, body.toString(2), null, 4, new IResultCallback() {
				@Override
				public final void onRequestFinished(int i, Variant msg, int j, Map<String, String> headers) {
					if (callback != null) {
						callback.onResult(i, parseStatus(msg), null);
					}
				}
			});

		} catch (Exception e) {
			Logger.logException("UmsManager", "registerDeviceV2", e);
		}

		return result;

	}

	public final boolean unregisterDevice(String jid, String udid, ResultCallback callback) {
		boolean result;
		String request;

		result = false;

		try {
			requireNonEmpty(jid, "jid");
			requireNonEmpty(udid, "udid");

			request
					= "/gateway/v2/registration/"
					+ URLEncoder.encode(jid, "UTF-8")
					+ "/"
					+ URLEncoder.encode(udid, "UTF-8");

			// Uses the same path as registerDevice and differs only in the request type argument
			// and the missing body.
			result = sendRequest(request, DEFAULT_HEADERS, null, null, 5, new IResultCallback() {
				@Override
				public final void onRequestFinished(int i, Variant msg, int j, Map<String, String> headers) {
					if (callback != null) {
						callback.onResult(i, parseStatus(msg), null);
					}
				}
			});

		} catch (Exception e) {
			Logger.logException("UmsManager", "unregisterDevice", e);
		}

		return result;

	}

	public final boolean getVersion(ResultCallback callback) {
		boolean result;

		// There is no try block here, so anything sendRequest throws reaches the caller instead of
		// turning into false.
		result = sendRequest("/gateway/version", DEFAULT_HEADERS, null, null, 1, new IResultCallback() {
			@Override
			public final void onRequestFinished(int i, Variant msg, int j, Map<String, String> headers) {
				if (callback != null) {
					// The payload is Features, or null when the response is not the expected
					// Variant type.
					callback.onResult(i, parseStatus(msg), parseFeatures(msg));
				}
			}
		});

		return result;

	}

	public final boolean setShow(String resource, int show, int priority, ResultCallback callback) {
		boolean result;

		result = false;

		try {
			requireNonEmpty(resource, "resource");
			// show indexes the array below: 0 sends "away", 1 "dnd", 2 "available". Other values
			// throw before any request is built.
			if (show < 0 || show > 2) {
				throw new IllegalArgumentException("Allowed values for 'show' are: AWAY/DND/AVAILABLE");
			}
			// priority must fit a signed byte.
			if (priority < -128 || priority > 127) {
				throw new IllegalArgumentException("Allowed values for 'priority' are between -128 and +127");
			}

			String request;

			request = "/gateway/superpresence/show/" + URLEncoder.encode(resource, "UTF-8");

			JSONObject body;

			body = new JSONObject();
			body.put("show", new String[]{"away", "dnd", "available"}[show]);
			body.put("priority", priority);

			result = sendRequest(request, DEFAULT_HEADERS, body.toString(2), null, 3, new IResultCallback() {
				@Override
				public final void onRequestFinished(int i, Variant msg, int j, Map<String, String> headers) {
					if (callback != null) {
						callback.onResult(i, parseStatus(msg), null);
					}
				}
			});

		} catch (Exception e) {
			Logger.logException("UmsManager", "setShow", e);
		}

		return result;

	}

	public final boolean deleteShow(String resource, ResultCallback callback) {
		boolean result;
		String request;

		result = false;

		try {
			requireNonEmpty(resource, "resource");

			request = "/gateway/superpresence/show/" + URLEncoder.encode(resource, "UTF-8");

			result = sendRequest(request, DEFAULT_HEADERS, null, null, 5, new IResultCallback() {
				@Override
				public final void onRequestFinished(int i, Variant msg, int j, Map<String, String> headers) {
					if (callback != null) {
						callback.onResult(i, parseStatus(msg), null);
					}
				}
			});

		} catch (Exception e) {
			Logger.logException("UmsManager", "deleteShow", e);
		}

		return result;

	}

	public final boolean setFreeText(String resource, String text, ResultCallback callback) {
		boolean result;

		result = false;

		try {
			requireNonEmpty(resource, "resource");

			String request;

			request = "/gateway/superpresence/freetext/" + URLEncoder.encode(resource, "UTF-8");

			JSONObject body;

			body = new JSONObject();
			// A null text is sent as an empty string rather than omitted.
			body.put("freeText", text == null ? "" : text);

			result = sendRequest(request, DEFAULT_HEADERS, body.toString(2), null, 3, new IResultCallback() {
				@Override
				public final void onRequestFinished(int i, Variant msg, int j, Map<String, String> headers) {
					if (callback != null) {
						callback.onResult(i, parseStatus(msg), null);
					}
				}
			});

		} catch (Exception e) {
			Logger.logException("UmsManager", "setFreeText", e);
		}

		return result;

	}

	public final boolean deleteFreeText(String resource, ResultCallback callback) {
		boolean result;
		String request;

		result = false;

		try {
			requireNonEmpty(resource, "resource");

			// Same path as setFreeText, with a different request type and no body.
			request = "/gateway/superpresence/freetext/" + URLEncoder.encode(resource, "UTF-8");

			result = sendRequest(request, DEFAULT_HEADERS, null, null, 5, new IResultCallback() {
				@Override
				public final void onRequestFinished(int i, Variant msg, int j, Map<String, String> headers) {
					if (callback != null) {
						callback.onResult(i, parseStatus(msg), null);
					}
				}
			});

		} catch (Exception e) {
			Logger.logException("UmsManager", "deleteFreeText", e);
		}

		return result;

	}

	/**
	 * Prefers the "status" sub-value and otherwise reads type, code and message from the response
	 * root.
	 */
	static Status parseStatus(Variant msg) {
		Status result;
		Variant status;

		result = null;
		status = msg == null ? null : msg.getSubValue("status", -1);

		// Fall back to the top-level object when there is no "status" object
		if (status == null || status.getType() != 5) {
			status = msg;
		}

		if (status != null) {
			result = new Status();
			result.type = readString(status, "type");
			result.code = readString(status, "code");
			result.message = readString(status, "message");

			// Example: a response with none of the three fields gives null rather than an empty
			// Status.
			if (result.type == null && result.code == null && result.message == null) {
				result = null;
			}
		}

		return result;

	}

	/**
	 * Any exception from the lookup, such as a missing key or a different type, yields null.
	 */
	private static String readString(Variant msg, String subValue) {
		String result;

		result = null;

		if (msg != null && subValue != null) {
			try {
				result = msg.getSubValue(subValue, 2).getString();
			} catch (Exception e) {
			}
		}

		return result;

	}

	/**
	 * A failure yields 0, which readTimestamp treats as absent.
	 */
	private static long readLong(Variant msg, String subValue) {
		long result;

		result = 0;

		if (msg != null && subValue != null) {
			try {
				result = msg.getSubValue(subValue, 1).getInt();
			} catch (Exception e) {
			}
		}

		return result;

	}

	/**
	 * Only a value read as the exact string "true" gives true. "TRUE", "1", a null subValue or any
	 * lookup failure give false.
	 */
	static boolean readBoolean(Variant msg, String subValue) {
		boolean result;

		result = false;

		if (msg != null) {
			try {
				String value;

				value = msg.getSubValue(subValue, 2).getString();

				if (value != null && value.equals("true")) {
					result = true;
				}

			} catch (Exception e) {
			}
		}

		return result;

	}

	/**
	 * Returns null on any failure, and every caller checks for null before iterating.
	 */
	static List<Variant> readList(Variant msg, String subValue) {
		List<Variant> result;

		result = null;

		if (msg != null && subValue != null) {
			try {
				result = msg.getSubValue(subValue, 4).getList();
			} catch (Exception e) {
			}
		}

		return result;

	}

	/**
	 * Returns null only for a null or wrong-typed response. version is read even when "features"
	 * is missing.
	 */
	private static Features parseFeatures(Variant msg) {
		Features result;

		result = null;

		if (msg != null && msg.getType() == 5) {
			result = new Features();
			result.version = readString(msg, "version");

			try {
				HashMap<String, List<Variant>> map;
				map = msg.getSubValue("features", 5).getPropertyMap();
				if (map != null && !map.isEmpty()) {
					HashMap<String, List<Features.FeatureEntry>> features;
					List<Features.FeatureEntry> entries;

					features = new HashMap();
					// featureMap is attached before the loop, so an exception partway through
					// leaves it holding the keys already converted.
					result.featureMap = features;

					for (Map.Entry<String, List<Variant>> e : map.entrySet()) {
						String key;
						List<Variant> vars;

						key = e.getKey();
						vars = e.getValue();

						entries = new ArrayList();

						for (Variant var : vars) {
							Features.FeatureEntry entry;

							entry = new Features.FeatureEntry();
							entry.featureName = readString(var, "feature");
							// A missing "feature" gives a null featureName, and a missing
							// "enabled" gives false.
							entry.enabled = readBoolean(var, "enabled");

							entries.add(entry);
						}

						features.put(key, entries);
					}
				}

			} catch (Exception e) {

			}
		}

		return result;

	}

	/**
	 * Returns null for a null or wrong-typed Variant, and MessageChangeLogCallback drops such
	 * entries. Missing fields get null, false or defaultStamp defaults.
	 */
	static Message2 parseMessage(Variant msg) {
		Message2 result;

		result = null;

		if (msg != null && msg.getType() == 5) {
			result = new Message2();
			result.msgId = readString(msg, "msgid");
			result.recipient = readString(msg, "to");
			result.sender = readString(msg, "from");
			result.messageType = readString(msg, "type");
			result.language = readString(msg, "lang");
			result.body = readString(msg, "body");
			result.stamp = readTimestamp(msg, "stamp");
			result.isSender = readBoolean(msg, "isSender");
			result.participant = readString(msg, "participant");
			result.guestFirstName = readString(msg, "guestFirst");
			result.guestLastName = readString(msg, "guestLast");
			result.read = readBoolean(msg, "read");
			result.threadId = readString(msg, "thread_id");
			result.createdTs = readTimestamp(msg, "createdTs");
			result.updatedTs = readTimestamp(msg, "updatedTs");

			List<Variant> members;

			// members stays null when the list is missing or empty, and entries whose asString is
			// null are skipped.
			if ((members = readList(msg, "members/jid*")) != null && !members.isEmpty()) {
				String member;

				result.members = new ArrayList();

				for (Variant mem : members) {
					if ((member = mem.asString()) != null) {
						result.members.add(member);
					}
				}
			}
		}

		return result;

	}

	/**
	 * The numeric form is tried first. If it yields 0, the string form is tried: "1500" gives
	 * 1500, while "" or "abc" gives defaultStamp. A real 0 is only kept when it arrives as the
	 * string "0".
	 */
	static long readTimestamp(Variant vio, String subVal) {
		String timestamp;
		long timestampLong;

		timestampLong = readLong(vio, subVal);

		// Timestamp may also arrive as a string
		if (timestampLong == 0) {
			timestampLong = Message2.defaultStamp;
			if (!TextUtils.isEmpty(timestamp = readString(vio, subVal))) {
				try {
					timestampLong = Long.parseLong(timestamp);
				} catch (Exception e) {
				}
			}
		}

		return timestampLong;

	}

	/**
	 * TextUtils.isEmpty treats both null and "" as empty. The thrown exception is caught and
	 * logged by each calling method, which then returns false.
	 */
	private static void requireNonEmpty(String value, String varName) {
		if (TextUtils.isEmpty(value)) {
			throw new IllegalArgumentException("The argument '" + varName + "' should not be empty!");
		}
	}

}
