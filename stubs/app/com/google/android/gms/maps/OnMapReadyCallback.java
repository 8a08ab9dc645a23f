/*
 * Stand-in for play-services-maps' OnMapReadyCallback (maps API replaced, see model/LatLng): what
 * SupportMapFragment.getMapAsync and MapView.getMapAsync hand the map to.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
