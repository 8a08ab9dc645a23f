/*
 * Turns a JSON array of place objects into a list of Place beans, running each element through
 * PlaceDetailDeserializer. A JSONException for one element is passed to Utils.handleError, only
 * that element is dropped, and the loop goes on.
 */
package com.landador.app.deserializer;

import android.content.Context;

import com.landador.app.beans.Place;
import com.landador.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesListDeserializer {

    public Context context;
    public JSONArray jsonArray;

    public PlacesListDeserializer(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    public List<Place> getPlaces() {
        List<Place> places = new ArrayList<>();

        // Results keep the array's order, and an empty array gives an empty list.
        for (int i= 0; i < this.jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = this.jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    places.add(new PlaceDetailDeserializer(this.context, jsonObject).getPlaceDetail());
                }
            } catch (JSONException e) {
                Utils.handleError(this.context, e);
            }
        }

        return places;
    }
}
