package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.util.IntentFactory;

/**
 * Sends the call intents that MainActivity hands to CallSurfaceManager.handleNewIntent.
 */
public final class CallIntentHelper {

	private final Context context;

	CallIntentHelper(Context context) {
		this.context = context;
	}

	/** Brings the call with this id to the front. */
	public void sendCallSelectedIntent(int callId) {
		send("action_voice_call_selected", callId);
	}

	/** Shows the ringing call with this id (incoming screen or waiting-call dialog). */
	void sendCallIntent(int callId) {
		send("action_voice_call", callId);
	}

	void sendCallUpdateIntent(int callId) {
		send("action_voice_call_update", callId);
	}

	/** Opens the number chooser for the request CallController holds. */
	void sendRequestNumberIntent() {
		Intent intent = IntentFactory.createClearTopIntent(context, MainActivity.class);
		intent.setAction("ACTION_REQUESTN_NUMBER");
		context.startActivity(intent);
	}

	private void send(String action, int callId) {
		Intent intent = IntentFactory.createClearTopIntent(context, MainActivity.class);
		intent.setAction(action);
		intent.putExtra("EXTRA_CALL_ID", callId);
		context.startActivity(intent);
	}
}
