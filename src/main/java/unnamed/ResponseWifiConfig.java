/*
 * Supplies the Wi-Fi network name, password and API token that a Desktop Connect session asks for,
 * read from the helper fragment each time they are requested. When the connection ends, the
 * session is stopped and the fragment's dialog is dismissed on the UI thread.
 */
package unnamed;

import androidx.fragment.app.FragmentActivity;

import com.landador.app.fragments.places.BleHelperFragment;

import landador.core.desktop_connect.DesktopConnect;
import landador.core.desktop_connect.DesktopConnectListener;
import landador.core.model.AccessPoint;

/**
 * Answers the desktop's requests during a Desktop Connect session with the Wi-Fi credentials and the
 * API token held by BleHelperFragment. When the desktop reports the end of the connection the
 * session is stopped and the helper dialog closed.
 */
public class ResponseWifiConfig implements DesktopConnectListener {

    /**
     * Holds the ssid, password and token fields; they are read when each request arrives, not when
     * this object is built.
     */
    public final BleHelperFragment fragment;
    /**
     * The session this listener answers for; onConnectionEnd stops it.
     */
    public final DesktopConnect desktopConnect;

    public ResponseWifiConfig(BleHelperFragment fragment, DesktopConnect desktopConnect) {
        this.fragment = fragment;
        this.desktopConnect = desktopConnect;
    }

    @Override
    public AccessPoint onGetAccessPoint() {
        // Built anew on each request from the fragment's current ssid and password.
        return new AccessPoint(fragment.ssid, fragment.password);
    }

    @Override
    public String onGetAPICredentials() {
        return fragment.token;
    }

    @Override
    public void onConnectionEnd() {
        // The session is stopped first, before the dialog goes away.
        desktopConnect.stop();
        // Bluetooth callbacks arrive off the main thread; the dialog is closed on it.
        FragmentActivity activity = fragment.getActivity();
        // getActivity is null once the fragment is detached, and then there is no dialog left to
        // dismiss.
        if (activity != null) {
            activity.runOnUiThread(fragment::dismissAllowingStateLoss);
        }
    }
}
