package com.belrito.android.xsilibrary.exception;

/**
 * Represents an exception thrown when an error occurs during a data transfer operation.
 *
 */
public class NetworkProblemException extends XsiException {

}
