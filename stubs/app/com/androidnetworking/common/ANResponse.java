/*
 * Stand-in for Fast Android Networking's ANResponse (library not served; see
 * com.androidnetworking.AndroidNetworking). The outcome of ANRequest.executeForJSONObject: the
 * parsed JSON object on success, else the ANError.
 */
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;

public class ANResponse<T> {

    private final T result;
    private final ANError error;

    ANResponse(T result, ANError error) {
        this.result = result;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getResult() {
        return result;
    }

    /**
     * Package-private here, while the library's ANResponse exposes the error through a public
     * getError().
     */
    ANError error() {
        return error;
    }
}
