/*
 * Callback through which repositories deliver a parsed result or an error message.
 */
package com.landador.app.requests;

public interface DataObjectListener<T> {

    void onResponse(T response);

    void onError(String error);
}
