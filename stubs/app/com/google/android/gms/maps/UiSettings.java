/*
 * Stand-in for play-services-maps' UiSettings (maps API replaced, see model/LatLng). The stand-in map
 * draws no controls (zoom buttons, compass, my-location button) and its view only pans and taps (see
 * MapView), so these switches have nothing to turn on or off; they are accepted as the app sets them.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
