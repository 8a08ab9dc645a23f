/*
 * Turns a JSON array of event wrapper objects into Events through EventDetailDeserializer. Each
 * element has its own try block, so a bad element goes to Utils.handleError and is skipped while
 * the rest are still read, which differs from the agenda and campaign list readers.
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

public class EventListDeserializer {
    public Context context;
    public JSONArray jsonArray;

    public EventListDeserializer(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    public List<Event> getEvents() {
        JSONObject jsonObject;
        List<Event> eventList = new ArrayList<>();
        // An empty array gives an empty list, never null.
        for (int i = 0; i < jsonArray.length(); i++) {
            Event event;
            try {
                jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    event = new EventDetailDeserializer(context,jsonObject).prepareEvent();
                    eventList.add(event);
                }
            } catch (JSONException e) {
                Utils.handleError(context, e);
            }
        }
        return eventList;
    }
}
