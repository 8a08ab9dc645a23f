/*
 * Callback of the reverse-geocoding request. The address string in the response replaces the text
 * of the fragment's looking field.
 */
package unnamed;

import com.landador.app.fragments.places.MapCenterMarkerFragment;
import com.landador.app.requests.DataObjectListener;

import timber.log.Timber;

/**
 * Reverse-geocoded address of the map centre: it is written into the search field, which is the
 * address the dialog returns on confirm.
 */
public class MapAddressListener implements DataObjectListener {

    public final MapCenterMarkerFragment fragment;

    public MapAddressListener(MapCenterMarkerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        // The response must be a String; on error the field keeps its previous text.
        fragment.looking.setText((String) objectToInflate);
    }

    @Override
    public void onError(String errorMessage) {
        Timber.e(errorMessage);
    }
}
