/*
 * Callback that reports a connection flag together with the FragmentActivity it concerns.
 */
package com.landador.app.interfaces;

import androidx.fragment.app.FragmentActivity;

public interface WifiConnectChange {
    void connected(boolean isConnected, FragmentActivity activity);
}
