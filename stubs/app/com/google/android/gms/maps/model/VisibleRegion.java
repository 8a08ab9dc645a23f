/*
 * Stand-in for play-services-maps' VisibleRegion (maps API replaced, see LatLng). The bottom-left and
 * top-right corners of the map view on the ground ("near" is the bottom edge of the view, "far" the
 * top) and the box around the view; computed by Projection.getVisibleRegion from the camera and the
 * view size.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLng nearLeft;
    public final LatLng farRight;
    public final LatLngBounds latLngBounds;

    /**
     * Takes only three values; the Maps class also has nearRight and farLeft.
     */
    public VisibleRegion(LatLng nearLeft, LatLng farRight, LatLngBounds latLngBounds) {
        this.nearLeft = nearLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }
}
