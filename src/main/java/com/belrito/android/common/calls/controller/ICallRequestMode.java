package com.belrito.android.common.calls.controller;

/**
 * Why the number chooser is open: request type 1 new call, 2 transfer, 3 conference; call type
 * 1 server-side (XSI) call, 2 call of this device; the id of the call the request is for.
 */
public interface ICallRequestMode {

	boolean isModeChooser();

	int getRequestType();

	int getCallType();

	int getCallId();
}
