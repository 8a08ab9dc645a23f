/*
 * Takes the place's Wi-Fi status from the server and, on the UI thread, stores it in the detail
 * fragment, hides the loader and sets the connect button's label. Which label is shown depends on
 * the device's current network first and on the stored status second.
 */
package unnamed;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.landador.app.R;
import com.landador.app.beans.StatusWifi;
import com.landador.app.fragments.places.PlaceDetailFragment;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.Utils;

import timber.log.Timber;

/**
 * Wi-Fi status of the place for this user. It keeps the status for onConnectClick and sets the
 * connect button: "disconnect" while the device is on the place's network, "request sent" for a
 * private place whose access request is pending, otherwise "sign in".
 */
public class StatusCallback implements DataObjectListener {

    public final PlaceDetailFragment fragment;
    /**
     * Whether the place is private; only private places can show the pending-request label.
     */
    public final boolean isPrivate;

    public StatusCallback(PlaceDetailFragment fragment, boolean isPrivate) {
        this.fragment = fragment;
        this.isPrivate = isPrivate;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        // The request that uses this callback is expected to produce a StatusWifi, so the cast
        // assumes that type.
        StatusWifi statusWifi = (StatusWifi) objectToInflate;
        FragmentActivity activity = fragment.getActivity();
        // The status poll keeps running until onStop, so a late answer can find no activity.
        if (activity == null) return;

        // View changes must run on the main thread, and the answer may arrive on another one.
        activity.runOnUiThread(() -> {
            // onConnectClick compares wifiStatus, so it is never set to null.
            if (statusWifi.getStatus() != null) {
                fragment.wifiStatus = statusWifi.getStatus();
            }
            fragment.loadingAnimation.setVisibility(View.GONE);
            // The network check comes first, so a device already on the place's network shows
            // "disconnect" even while a request is pending.
            if (fragment.wifiSsid.equalsIgnoreCase(Utils.getCurrentSsid(activity))) {
                fragment.connectWifiText.setText(R.string.place_disconnect_from_wifi);
            } else if (isPrivate && "pending".equalsIgnoreCase(fragment.wifiStatus)) {
                fragment.connectWifiText.setText(R.string.request_wifi);
            } else {
                fragment.connectWifiText.setText(R.string.sign_in_wifi);
            }
        });
    }

    @Override
    public void onError(String errorMessage) {
        // On error the loader and label stay as they were.
        Timber.e(errorMessage);
    }
}
