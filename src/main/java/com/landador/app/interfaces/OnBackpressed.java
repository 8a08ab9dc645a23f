/*
 * Callback with one method, onPress, taking no arguments and returning nothing.
 */
package com.landador.app.interfaces;

public interface OnBackpressed {
    void onPress();
}
