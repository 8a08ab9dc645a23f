/*
 * Callback for the light place request of the Wi-Fi list screen. The response must be a Place and
 * only its name is logged, so neither outcome changes the fragment.
 */
package unnamed;

import com.landador.app.beans.Place;
import com.landador.app.fragments.wifi.WifiListFragment;
import com.landador.app.requests.DataObjectListener;

import timber.log.Timber;

/**
 * Light place of the Wi-Fi access screen. Nothing on that screen shows place data, so the place
 * is only logged.
 */
public class PlaceLightCallback implements DataObjectListener {

    public final WifiListFragment fragment;

    public PlaceLightCallback(WifiListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        Place place = (Place) objectToInflate;
        Timber.d("Wifi access of %s", place.getName());
    }

    @Override
    public void onError(String errorMessage) {
        Timber.e(errorMessage);
    }
}
