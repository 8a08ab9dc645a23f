/*
 * Callback with one method, onShow, taking no arguments and returning nothing.
 */
package com.landador.app.interfaces;

public interface DisplayEmptyData {
    void onShow();
}
