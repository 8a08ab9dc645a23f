/*
 * Callback for the place creation request sent from AddNewPlaceFragment. On success it removes the
 * loader, logs a "place_creation" analytics event and replaces the content with a
 * PlaceDetailFragment for the returned place in owned mode. On error it logs the message, turns
 * the form inputs back on and removes the loader.
 */
package unnamed;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.beans.Place;
import com.landador.app.enums.PlaceMode;
import com.landador.app.fragments.places.AddNewPlaceFragment;
import com.landador.app.fragments.places.PlaceDetailFragment;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.UtilsView;

import timber.log.Timber;

/**
 * Result of creating a place: the new place opens as the user's own place. On error the form is
 * editable again so the user can retry.
 */
public class CreatePlacePictureListener implements DataObjectListener {

    public final AddNewPlaceFragment fragment;

    public CreatePlacePictureListener(AddNewPlaceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        Place place = (Place) objectToInflate;
        // The loader is removed before the isAdded check, so it goes away even when the fragment
        // has left and nothing else happens.
        UtilsView.disableLoader(fragment.rootView);
        // Without an activity the result causes no navigation.
        if (fragment.isAdded()) {
            FirebaseAppAnalytics.logEvent(fragment.getActivity(), "place_creation", BundleParameters.getPlace(place));

            Bundle bundle = new Bundle();
            // The detail screen reads the new place's id and the OWNED mode from these two keys.
            bundle.putString("id_place", place.getId());
            bundle.putSerializable("placeType", PlaceMode.OWNED);
            Fragment placeDetailFragment = new PlaceDetailFragment();
            placeDetailFragment.setArguments(bundle);
            ((Application) fragment.getActivity().getApplication()).setRightFragment(fragment.getActivity(), placeDetailFragment, R.id.fragment_container);
        }
    }

    @Override
    public void onError(String errorMessage) {
        Timber.e(errorMessage);
        AddNewPlaceFragment.setInputsEnabled(fragment, true);
        UtilsView.disableLoader(fragment.rootView);
    }
}
