/*
 * Callback that reports only a connection flag, with no activity attached.
 */
package com.landador.app.interfaces;

public interface WifiStateListener {
    void connected(boolean isConnected);
}
