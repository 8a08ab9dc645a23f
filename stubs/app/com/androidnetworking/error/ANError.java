/*
 * Stand-in for Fast Android Networking's ANError (library not served; see
 * com.androidnetworking.AndroidNetworking). A failed request: the HTTP code and body for a server
 * error (detail "responseFromServerError"), code 0 for a body that is not a JSON object
 * (detail "parseError") or for a request that got no response (body null, detail "connectionError").
 */
package com.androidnetworking.error;

public class ANError extends Exception {

    public static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";
    public static final String PARSE_ERROR = "parseError";
    public static final String CONNECTION_ERROR = "connectionError";

    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    /**
     * This stub has one constructor that takes every field; the library's ANError is built empty,
     * from a response or from a cause, and is filled in by setters.
     */
    public ANError(int errorCode, String errorBody, String errorDetail, Throwable cause) {
        super(errorDetail, cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
