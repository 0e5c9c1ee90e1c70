package com.belrito.android.xsilibrary.exception;

/**
 * Missing number exception.
 * Represents an exception thrown when a XSI request is being built for
 * performing a call but no number was supplied.
 *
 */
public class MissingNumberException extends XsiException {

}
