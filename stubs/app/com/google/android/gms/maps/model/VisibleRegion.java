/*
 * Stand-in for play-services-maps' VisibleRegion (maps API replaced, see LatLng). The four corners of
 * the map view on the ground ("near" is the bottom edge of the view, "far" the top) and the box around
 * them; computed by Projection.getVisibleRegion from the camera and the view size.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLng nearLeft;
    public final LatLng nearRight;
    public final LatLng farLeft;
    public final LatLng farRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight, LatLngBounds latLngBounds) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }
}
