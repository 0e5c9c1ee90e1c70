package com.belrito.android.xsilibrary.exception;

/**
 * Missing credentials exception.
 * Represents an exception thrown when no credentials were provided for a XSI
 * request.
 *
 */
public class MissingCredentialsException extends XsiException {

}
