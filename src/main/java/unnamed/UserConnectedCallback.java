/*
 * Logs the server's answer when the user's connection to a place hotspot is reported. Nothing is
 * retried and no state changes.
 */
package unnamed;

import com.landador.app.utils.ConnectivityNetworkCallback;
import com.landador.app.requests.DataObjectListener;

import timber.log.Timber;

/**
 * Result of reporting the user's connection to the place hotspot; it is only logged.
 */
public class UserConnectedCallback implements DataObjectListener {

    public final ConnectivityNetworkCallback callback;

    public UserConnectedCallback(ConnectivityNetworkCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        Timber.d("User connected : %s", objectToInflate);
    }

    @Override
    public void onError(String errorMessage) {
        // A failed report is only logged and never sent again.
        Timber.e(errorMessage);
    }
}
