package com.landador.app.fragments.places;

import com.landador.app.beans.Location;
import com.landador.app.requests.DataObjectListener;

import timber.log.Timber;

/**
 * Receives the result of geocoding an address and stores its coordinates in the fragment's
 * location, then runs what waits for the lookup, if anything does.
 */
public class AddressLocationListener implements DataObjectListener {

    public final AddNewPlaceFragment fragment;
    public final Runnable then;

    public AddressLocationListener(AddNewPlaceFragment addNewPlaceFragment){
        this(addNewPlaceFragment, null);
    }

    public AddressLocationListener(AddNewPlaceFragment addNewPlaceFragment, Runnable then){
        this.fragment=addNewPlaceFragment;
        this.then=then;
    }

    @Override
    public void onError(String errorMsg) {
        // On failure location keeps its previous coordinates.
        Timber.e(errorMsg);
        if (then != null) then.run();
    }

    @Override
    public void onResponse(Object object) {
        final Location location=(Location) object;
        // Copies into the existing object, so anything holding fragment.location sees the new
        // values.
        fragment.location.setLat(location.getLat());
        fragment.location.setLng(location.getLng());
        if (then != null) then.run();
    }
}
