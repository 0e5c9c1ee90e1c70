package com.belrito.android.xsilibrary.exception;

/**
 * Unauthorized XSI exception.
 * Represents an exception thrown when the request results in a 401 Unauthorized
 * status code.
 *
 */
public class UnauthorizedXsiException extends HttpXsiException {

    /**
     * Constructor
     */
    public UnauthorizedXsiException() {
        // The no-arg super call leaves statusCode at -1; it is then overwritten with 401 and
        // "Unauthorized".
        super();
        statusCode = 401;
        reasonPhrase = "Unauthorized";
    }
}
