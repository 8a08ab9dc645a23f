package unnamed;

import android.view.View;

import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Place;
import com.landador.app.requests.DataObjectListener;

import timber.log.Timber;

/**
 * Receives the light place of a connect link and shows the encrypted Wi-Fi popup for it, over the
 * given content view and with the link's payload.
 */
public class ConnectPlaceListener implements DataObjectListener {

    public final MainActivity activity;
    public final View rootContent;
    public final String payload;
    public final String placeId;

    public ConnectPlaceListener(MainActivity activity, View rootContent, String payload, String placeId) {
        this.activity = activity;
        this.rootContent = rootContent;
        this.payload = payload;
        this.placeId = placeId;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        Place place = (Place) objectToInflate;
        MainActivity.showCryptedWifiPopup(activity, place, rootContent, payload);
    }

    @Override
    public void onError(String errorMessage) {
        // No popup is shown when the place cannot be loaded.
        Timber.e("place %s : %s", placeId, errorMessage);
    }
}
