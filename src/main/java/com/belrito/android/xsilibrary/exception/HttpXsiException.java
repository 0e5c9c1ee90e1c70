package com.belrito.android.xsilibrary.exception;

/**
 * Carries an HTTP status code and reason phrase. A status of -1 means none was given. The fields
 * are protected so subclasses can fill them in.
 */
public class HttpXsiException extends XsiException {

    /**
     * The status code.
     */
    protected int statusCode = -1;

    /**
     * The reason phrase.
     */
    protected String reasonPhrase;

    /**
     * Basic constructor
     */
    public HttpXsiException() {
        super();
    }

    /**
     * Full constructor
     *
     * @param statusCode   status code value
     * @param reasonPhrase reason phrase
     */
    public HttpXsiException(final int statusCode, final String reasonPhrase) {
        super();
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }
}
