/*
 * Holds a list of places together with the APIResponseMeta that accompanies it, in a plain holder
 * with no checks.
 */
package com.landador.app.beans;

import java.util.List;

/**
 * place list data-bean
 */

public class PlaceList {
    public APIResponseMeta meta;
    public List<Place> places;

    public PlaceList() {
    }

    public APIResponseMeta getMeta() {
        return meta;
    }

    public List<Place> getPlaces() {
        return places;
    }

    public void setMeta(APIResponseMeta meta) {
        this.meta = meta;
    }

    public void setPlaces(List<Place> places) {
        this.places = places;
    }

    /**
     * Takes the places first and the meta second, the reverse of the order the fields are declared
     * in.
     */
    public PlaceList(List<Place> places, APIResponseMeta meta) {
        this.meta = meta;
        this.places = places;
    }
}
