/*
 * Builds an Event straight from an event object that has no wrapper, where the status, post count
 * and place sit on the object itself. Each field is copied only when its key is present, and the
 * image comes from ImageDeserializer with the "cover" and "picture" keys. A JSONException from
 * reading "place" is printed and the Event is returned with the fields set so far.
 */
package com.landador.app.deserializer;

import android.content.Context;

import com.landador.app.beans.Event;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPlaceDetailDeserializer {

    public Context context;
    public JSONObject jsonObject;

    public EventPlaceDetailDeserializer(Context context, JSONObject jsonObject) {
        this.context = context;
        this.jsonObject = jsonObject;
    }

    public Event prepareEvent() {
        Event event = new Event();
        try {
            ImageDeserializer deserializer = new ImageDeserializer(context);
            JsonObject eventObject = (JsonObject) JsonParser.parseString(jsonObject.toString());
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
                // As in EventDetailDeserializer, "guestsCount" is stored through setInvitedUsers.
                if (eventObject.has("guestsCount"))
                    event.setInvitedUsers(eventObject.get("guestsCount").getAsInt());
                // Unlike EventDetailDeserializer, this reader also takes "postsCount".
                if (eventObject.has("postsCount"))
                    event.setPostsCount(eventObject.get("postsCount").getAsInt());
                // The status is read from the same object as the other fields, not from an outer
                // wrapper.
                if (eventObject.has("status")) {
                    event.setStatus(eventObject.get("status").getAsString());
                }
                event.setImage(deserializer.prepareImage(eventObject,"cover","picture"));

                // The place is read with org.json from the original object, after every other
                // field is set, so a failure here loses only the place.
                if (jsonObject.has("place")) {
                    JSONObject jsonPlaceObject = jsonObject.getJSONObject("place");
                    event.setPlace(new PlaceDetailDeserializer(context,jsonPlaceObject).getPlaceDetail());
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return event;
    }
}
