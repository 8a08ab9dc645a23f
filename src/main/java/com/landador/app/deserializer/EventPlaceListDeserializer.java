/*
 * Turns a JSON array of event objects into a list of Event beans, one per element, and hands each
 * object to EventPlaceDetailDeserializer. If reading one element raises a JSONException, the
 * exception is passed to Utils.handleError and only that element is dropped, so the loop goes on
 * with the rest.
 */
package com.landador.app.deserializer;

import android.content.Context;

import com.landador.app.beans.Event;
import com.landador.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventPlaceListDeserializer {

    public Context context;
    public JSONArray jsonArray;

    public EventPlaceListDeserializer(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    public List<Event> getEvents() {
        List<Event> events = new ArrayList<>();

        // Results keep the array's order, and an empty array gives an empty list.
        for (int i= 0; i < this.jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = this.jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    events.add(new EventPlaceDetailDeserializer(this.context, jsonObject).prepareEvent());
                }
            } catch (JSONException e) {
                Utils.handleError(this.context, e);
            }
        }

        return events;
    }
}
