package com.belrito.android.xsilibrary.exception;

/**
 * No active meet-me bridge exception.
 * Represents an exception thrown when there are no bridges or there'are no
 * bridge attached to that user.
 *
 */
public class NoActiveMeetMeBridgeException extends XsiException {

}
