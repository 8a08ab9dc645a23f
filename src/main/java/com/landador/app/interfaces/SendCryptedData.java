/*
 * Callback that passes one deep-link string to its implementer through toMain.
 */
package com.landador.app.interfaces;

public interface SendCryptedData {
    void toMain(String deepLink);
}
