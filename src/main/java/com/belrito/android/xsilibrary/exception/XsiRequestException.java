package com.belrito.android.xsilibrary.exception;

import com.belrito.android.xsilibrary.core.ServiceError;

/**
 * Basic request exception. Represents an error thrown by the server as a response to a request.
 *
 */
public class XsiRequestException extends XsiException {

    /**
     * The error.
     */
    private ServiceError error;

    /**
     * Full constructor.
     *
     * @param xsiError the servicer error.
     */
    public XsiRequestException(final ServiceError xsiError) {
        // The server error's message becomes the exception message. A null xsiError throws
        // NullPointerException here, before the field is set.
        super(xsiError.getErrorMessage());
        this.error = xsiError;
    }

    /**
     * Get the error
     *
     * @return the error
     */
    public ServiceError getError() {
        return error;
    }
}
