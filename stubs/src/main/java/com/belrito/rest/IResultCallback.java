/*
 * Stand-in for the REST client library's result callback (outside code no registry serves).
 */
package com.belrito.rest;

import java.util.Map;

/**
 * Receives the outcome of one request sent by {@link Manager}. A code of 0 means success, 1 an HTTP
 * error status (in httpStatus), 2 a network or parse failure.
 */
public interface IResultCallback {

    void onRequestFinished(int code, Variant body, int httpStatus, Map<String, String> headers);
}
