/*
 * Logs the server's answer to the device update request. Neither the success nor the error path
 * changes any state or retries the request.
 */
package unnamed;

import com.landador.app.activities.MainActivity;
import com.landador.app.requests.DataObjectListener;

import timber.log.Timber;

/**
 * Logs the result of registering this device (and its push token) with the server.
 */
public class UpdateDeviceListener implements DataObjectListener {

    public final MainActivity activity;

    public UpdateDeviceListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        // The payload is logged through its string form only.
        Timber.d("Device updated : %s", objectToInflate);
    }

    @Override
    public void onError(String errorMessage) {
        Timber.e(errorMessage);
    }
}
