/*
 * Callback for the place lookup started by a connect link; the link's place id, name and payload
 * are held from construction. Both outcomes end in the same MainActivity.showCryptedWifiPopup call
 * with the same content view and payload, so the popup opens whether or not the lookup succeeds.
 */
package unnamed;

import android.view.View;

import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Place;
import com.landador.app.requests.DataObjectListener;

import timber.log.Timber;

/**
 * Receives the light place of a connect link and shows the encrypted Wi-Fi popup for it, over the
 * given content view and with the link's payload. When the place cannot be loaded (offline), the
 * popup shows a place made from the link's id and name.
 */
public class ConnectPlaceListener implements DataObjectListener {

    public final MainActivity activity;
    public final View rootContent;
    public final String payload;
    /**
     * placeId and placeName are read only by onError, to log the failure and to build the fallback
     * place.
     */
    public final String placeId;
    public final String placeName;

    public ConnectPlaceListener(MainActivity activity, View rootContent, String payload, String placeId, String placeName) {
        this.activity = activity;
        this.rootContent = rootContent;
        this.payload = payload;
        this.placeId = placeId;
        this.placeName = placeName;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        Place place = (Place) objectToInflate;
        MainActivity.showCryptedWifiPopup(activity, place, rootContent, payload);
    }

    @Override
    public void onError(String errorMessage) {
        Timber.e("place %s : %s", placeId, errorMessage);
        // Only id and name are set on the new Place; every other field keeps Place's defaults.
        Place place = new Place();
        place.setId(placeId);
        place.setName(placeName);
        MainActivity.showCryptedWifiPopup(activity, place, rootContent, payload);
    }
}
