/*
 * Turns a JSON array of agenda entries into Event objects. Each entry must be an object holding an
 * "event" object with string "name" and "startDate" values, and may hold a "place" object. A
 * JSONException aborts the whole loop, and the list holds only the events built before the failing
 * entry.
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

public class AgendaDeserializer {

    public Context context;
    public JSONArray jsonArray;

    public AgendaDeserializer(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    /**
     * Returns an empty list for an empty array, and never returns null.
     */
    public List<Event> prepareAgenda() {
        List<Event> eventList = new ArrayList<>();

        try {
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonObject;
                JSONObject nodeEvent;
                JSONObject nodePlace;
                jsonObject = jsonArray.getJSONObject(j);
                // A missing "event", "name" or "startDate" throws here, so entries after it are
                // not read.
                nodeEvent = jsonObject.getJSONObject("event");
                Event event = new Event();
                String name = nodeEvent.getString("name");
                event.setName(name);
                String startDate = nodeEvent.getString("startDate");
                event.setStartDate(startDate);

                // The place is read from the entry itself, next to "event", not from inside the
                // event object.
                if (jsonObject.has("place")) {
                    nodePlace = jsonObject.getJSONObject("place");
                    event.setPlace(new PlaceDetailDeserializer(context, nodePlace).getPlaceDetail());
                }
                eventList.add(event);
            }
        } catch (JSONException e) {
            Utils.handleLog(e);
        }

        return eventList;
    }
}
