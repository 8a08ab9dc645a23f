package com.landador.app.fragments.places;

import com.landador.app.beans.Location;
import com.landador.app.requests.DataObjectListener;

import timber.log.Timber;

/**
 * Receives the result of geocoding an address and stores its coordinates in the fragment's
 * location.
 */
public class AddressLocationListener implements DataObjectListener {

    public final AddNewPlaceFragment fragment;

    public AddressLocationListener(AddNewPlaceFragment addNewPlaceFragment){
        this.fragment=addNewPlaceFragment;
    }

    @Override
    public void onError(String errorMsg) {
        // On failure location keeps its previous coordinates.
        Timber.e(errorMsg);
    }

    @Override
    public void onResponse(Object object) {
        final Location location=(Location) object;
        // Copies into the existing object, so anything holding fragment.location sees the new
        // values.
        fragment.location.setLat(location.getLat());
        fragment.location.setLng(location.getLng());
    }
}
