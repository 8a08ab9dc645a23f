/*
 * Reads the "location" member of a Gson object into a Location bean through plain Gson field
 * mapping. A missing key yields a freshly constructed Location rather than null.
 */
package com.landador.app.deserializer;

import com.landador.app.beans.Location;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class LocationDeserializer {

    public LocationDeserializer() { }

    public Location prepareLocation(JsonObject obj) {
        Gson gson = new Gson();
        Location location = new Location();

        if (obj.has("location")) {
            location = gson.fromJson(obj.getAsJsonObject("location"), Location.class);
        }

        return location;
    }
}
