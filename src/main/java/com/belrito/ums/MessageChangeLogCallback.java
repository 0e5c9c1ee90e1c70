/*
 * Turns a finished REST response into a list of Message2 objects and passes the result code,
 * parsed status and that list to the caller's ResultCallback. Response entries that parseMessage
 * rejects are dropped.
 */
package com.belrito.ums;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MessageChangeLogCallback implements IResultCallback {

	final UmsManager manager;
	final UmsManager.ResultCallback callback;

	MessageChangeLogCallback(UmsManager manager, UmsManager.ResultCallback callback) {
		this.manager = manager;
		this.callback = callback;
	}

	@Override
	public final void onRequestFinished(int code, Variant msg, int httpCode, Map<String, String> respHeaders) {
		// When there is no caller callback, the response is not parsed at all.
		if (callback != null) {
			List<UmsManager.Message2> messages;
			UmsManager.Message2 message;
			List<Variant> vars;

			// The list is created up front, so a response with no "messages*" list yields an empty
			// list rather than null.
			messages = new ArrayList();

			if ((vars = UmsManager.readList(msg, "messages*")) != null) {
				for (Variant var : vars) {
					if ((message = UmsManager.parseMessage(var)) != null) {
						messages.add(message);
					}
				}
			}

			callback.onResult(code, UmsManager.parseStatus(msg), messages);
		}
	}

}
