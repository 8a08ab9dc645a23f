/*
 * Stand-in for play-services-maps' CameraUpdate (maps API replaced, see model/LatLng). A change of
 * camera made by CameraUpdateFactory; GoogleMap.moveCamera/animateCamera apply it to the current
 * camera position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Change {
        CameraPosition from(CameraPosition current);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition applyTo(CameraPosition current) {
        return change.from(current);
    }
}
