/*
 * Handles the server's answer to a hotspot log upload. A success is only logged; a failure
 * triggers a resend of the same log and place id through ConnectivityNetworkCallback while its
 * retry budget allows.
 */
package unnamed;

import com.landador.app.utils.ConnectivityNetworkCallback;
import com.landador.app.requests.DataObjectListener;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Result of sending a hotspot connect or disconnect log. A failed send is retried while the
 * callback's retry count lasts (three retries from its start value of 3).
 */
public class SendLogCallback implements DataObjectListener {

    /**
     * Owner of the shared retry count, so every resend of this log draws on the same budget.
     */
    public final ConnectivityNetworkCallback callback;
    public final JSONObject log;
    public final String placeId;

    public SendLogCallback(ConnectivityNetworkCallback callback, JSONObject log, String placeId) {
        this.callback = callback;
        this.log = log;
        this.placeId = placeId;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        Timber.d("Log sent : %s", objectToInflate);
    }

    @Override
    public void onError(String errorMessage) {
        Timber.e(errorMessage);
        // The count is decremented on each failure, and a resend happens only while the returned
        // value is still above zero.
        if (ConnectivityNetworkCallback.decrementRetryCount(callback) > 0) {
            // Sends the same log object and place id again; that new request gets its own
            // callback.
            ConnectivityNetworkCallback.sendLog(callback, log, placeId);
        }
    }
}
