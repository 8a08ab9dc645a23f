/*
 * Builds an Event from a wrapper object that holds an optional "event" object and an optional
 * top-level "status". Event fields are copied only when their keys are present, the image comes
 * from ImageDeserializer with the "cover" and "picture" keys, and a nested "place" goes to
 * PlaceDetailDeserializer. A JSONException is printed and the partly filled Event is returned.
 */
package com.landador.app.deserializer;

import android.content.Context;

import com.landador.app.beans.Event;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailDeserializer {

    public Context context;
    public JSONObject jsonObject;

    public EventDetailDeserializer(Context context, JSONObject jsonObject) {
        this.context = context;
        this.jsonObject = jsonObject;
    }

    public Event prepareEvent() {
        Event event = new Event();
        try {
            // Without an "event" key, only the status can be set, and the other fields keep
            // Event's defaults.
            if (jsonObject.has("event")) {
                JSONObject eventObjectJs = jsonObject.getJSONObject("event");
                ImageDeserializer deserializer = new ImageDeserializer(context);
                JsonObject eventObject = (JsonObject) JsonParser.parseString(eventObjectJs.toString());
                if (eventObject.has("id"))
                    event.setId(eventObject.get("id").getAsString());
                if (eventObject.has("creator"))
                    event.setCreator(eventObject.get("creator").getAsString());
                if (eventObject.has("about"))
                    event.setAbout(eventObject.get("about").getAsString());
                if (eventObject.has("name"))
                    event.setName(eventObject.get("name").getAsString());
                if (eventObject.has("picture"))
                    event.setPicture(eventObject.get("picture").getAsString());
                if (eventObject.has("startDate"))
                    event.setStartDate(eventObject.get("startDate").getAsString());
                if (eventObject.has("endDate"))
                    event.setEndDate(eventObject.get("endDate").getAsString());
                if (eventObject.has("isPrivate"))
                    event.setPrivate(eventObject.get("isPrivate").getAsBoolean());
                if (eventObject.has("createdAt"))
                    event.setCreatedAt(eventObject.get("createdAt").getAsString());
                if (eventObject.has("updatedAt"))
                    event.setUpdatedAt(eventObject.get("updatedAt").getAsString());
                if (eventObject.has("isGoing"))
                    event.setGoing(eventObject.get("isGoing").getAsBoolean());
                if (eventObject.has("guestsCount"))
                    event.setInvitedUsers(eventObject.get("guestsCount").getAsInt());
                event.setImage(deserializer.prepareImage(eventObject,"cover","picture"));

                // The place is looked up inside the event object, not in the wrapper.
                if (eventObjectJs.has("place")) {
                    JSONObject jsonPlaceObject = eventObjectJs.getJSONObject("place");
                    event.setPlace(new PlaceDetailDeserializer(context,jsonPlaceObject).getPlaceDetail());
                }
            }

            // The status sits on the wrapper, not on the event, so the whole object is reparsed.
            // This runs after the event block, so an exception there also leaves the status unset.
            JsonObject wrapper = (JsonObject) JsonParser.parseString(jsonObject.toString());
            if (wrapper.has("status")) {
                event.setStatus(wrapper.get("status").getAsString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return event;
    }
}
