/*
 * Stand-in for play-services-maps' MarkerOptions (maps API replaced, see LatLng). What a marker is
 * made from in GoogleMap.addMarker: position, title, snippet, icon and z-index (higher lies on top).
 */
package com.google.android.gms.maps.model;

/**
 * Only five of the library's options are kept; anchor, alpha, visible and draggable are absent.
 */
public final class MarkerOptions {

    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;
    float zIndex;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
