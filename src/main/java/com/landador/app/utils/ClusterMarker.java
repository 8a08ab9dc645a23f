/*
 * Map marker item for the Maps clustering library. It supplies position, title and snippet through
 * ClusterItem, and also carries an icon drawable and the Place it stands for.
 */
package com.landador.app.utils;

import android.graphics.drawable.Drawable;

import com.landador.app.beans.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class ClusterMarker implements ClusterItem {

    public LatLng position;
    public String title;
    public String snippet;
    public Drawable iconPicture;

    public Place place;

    public ClusterMarker(LatLng position, String title, String snippet, Drawable iconPicture, Place place) {
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        this.iconPicture = iconPicture;
        this.place = place;
    }

    /**
     * Leaves every field null; the public fields and the setters fill it later, and getPosition,
     * getTitle and getSnippet return null until those fields are set.
     */
    public ClusterMarker() {
    }

    public Drawable getIconPicture() {
        return iconPicture;
    }

    public Place getPlace() {
        return place;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setIconPicture(Drawable iconPicture) {
        this.iconPicture = iconPicture;
    }

    public void setPlace(Place place) {
        this.place = place;
    }
}
