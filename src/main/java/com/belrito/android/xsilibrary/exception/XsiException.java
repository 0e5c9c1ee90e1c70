package com.belrito.android.xsilibrary.exception;

/**
 * Checked base class of the exceptions in this package, so callers can catch them all together.
 */
public class XsiException extends Exception {

    /**
     * Basic constructor
     */
    public XsiException() {
        super();
    }

    /**
     * Full constructor
     *
     * @param errorMessage error message
     */
    public XsiException(final String errorMessage) {
        super(errorMessage);
    }
}
