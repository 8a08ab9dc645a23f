/*
 * Builds a Place bean from one place JSON object. getPlaceDetail converts the org.json input to a
 * Gson tree and runs it through a Gson instance whose Place adapter is deserializePlace. That
 * method copies scalar fields by hand and hands the cover image, external links, type list, wifi
 * data and location to helper parsers. A null input gives a default-constructed Place.
 */
package com.landador.app.deserializer;

import android.content.Context;

import com.landador.app.beans.ExternalLink;
import com.landador.app.beans.Location;
import com.landador.app.beans.Place;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.RealmList;

import java.lang.reflect.Type;

import org.json.JSONObject;

import unnamed.TypesParser;
import unnamed.WifiParser;

public class PlaceDetailDeserializer {

    public Context context;
    public JSONObject jsonObject;

    public PlaceDetailDeserializer(Context context, JSONObject jsonObject) {
        this.context = context;
        this.jsonObject = jsonObject;
    }

    public Place getPlaceDetail() {
        Place place = new Place();

        if (this.jsonObject != null) {
            // The org.json input is serialized to text and reparsed as a Gson tree so the Gson
            // adapter can consume it.
            JsonObject json = (JsonObject) JsonParser.parseString(this.jsonObject.toString());

            GsonBuilder gsonBuilder = new GsonBuilder();
            // Registering the method reference makes Gson call deserializePlace for the top-level
            // Place instead of mapping fields reflectively. A fresh Gson is built on every call.
            gsonBuilder.registerTypeAdapter(Place.class, (JsonDeserializer<Place>) this::deserializePlace);

            Gson placeGson = gsonBuilder.create();
            place = placeGson.fromJson(json, Place.class);
        }

        return place;
    }

    /**
     * Gson calls this with the whole place object. Each scalar field is set only when its key
     * exists, so absent keys keep the Place defaults.
     */
    public Place deserializePlace(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        ImageDeserializer imageDeserializer = new ImageDeserializer(this.context);
        LocationDeserializer locationDeserializer = new LocationDeserializer();
        TypesParser typesParser = new TypesParser();
        WifiParser wifiParser = new WifiParser();

        Place place = new Place();
        JsonObject jsonObject = json.getAsJsonObject();

        if (jsonObject.has("id")) {
            place.setId(jsonObject.get("id").getAsString());
        }

        if (jsonObject.has("name")) {
            place.setName(jsonObject.get("name").getAsString());
        }
        if (jsonObject.has("picture")) {
            place.setPicture(jsonObject.get("picture").getAsString());
        }

        if (jsonObject.has("category")) {
            place.setCategory_key(jsonObject.get("category").getAsString());
        }

        // For these five text fields an empty string counts as absent and the setter is skipped;
        // for example "phone": "" leaves the phone at its default.
        if (jsonObject.has("address") && ! jsonObject.get("address").getAsString().isEmpty()) {
            place.setAddress(jsonObject.get("address").getAsString());
        }

        if (jsonObject.has("phone") && ! jsonObject.get("phone").getAsString().isEmpty()) {
            place.setPhone(jsonObject.get("phone").getAsString());
        }

        if (jsonObject.has("email") && ! jsonObject.get("email").getAsString().isEmpty() ) {
            place.setEmail(jsonObject.get("email").getAsString());
        }

        if (jsonObject.has("website") && ! jsonObject.get("website").getAsString().isEmpty()) {
            place.setWebsite(jsonObject.get("website").getAsString());
        }

        if (jsonObject.has("about") && ! jsonObject.get("about").getAsString().isEmpty()) {
            place.setAbout(jsonObject.get("about").getAsString());
        }

        if (jsonObject.has("isPrivate")) {
            place.setPrivate(jsonObject.get("isPrivate").getAsBoolean());
        }

        if (jsonObject.has("owner")) {
            place.setOwner(jsonObject.get("owner").getAsString());
        }

        if (jsonObject.has("isBusiness")) {
            place.setBusiness(jsonObject.get("isBusiness").getAsBoolean());
        }

        if (jsonObject.has("requestsCount")) {
            place.setRequestsCount(jsonObject.get("requestsCount").getAsInt());
        }

        if (jsonObject.has("postsCount")) {
            place.setPostsCount(jsonObject.get("postsCount").getAsInt());
        }

        if (jsonObject.has("isFollowing")) {
            place.setFollowing(jsonObject.get("isFollowing").getAsBoolean());
        }

        if (jsonObject.has("eventsCount")) {
            place.setEventsCount(jsonObject.get("eventsCount").getAsInt());
        }

        // The cover image uses a nested "cover" object when it is present and non-null, and
        // otherwise the flat "picture" string, which is also stored on its own above.
        place.setImage(imageDeserializer.prepareImage(jsonObject, "cover", "picture"));

        Gson gson = new Gson();
        // External links start as an empty ExternalLink, so a missing or JSON-null key still sets
        // an empty object rather than null.
        ExternalLink externalLink = new ExternalLink();
        if (jsonObject.has("externalLinks") && !jsonObject.get("externalLinks").isJsonNull()) {
            externalLink = gson.fromJson(jsonObject.getAsJsonObject("externalLinks"), ExternalLink.class);
        }

        place.setExternalLink(externalLink);

        // TypesParser and WifiParser receive the whole place object, not a sub-member.
        RealmList<String> types = typesParser.parseTypes(jsonObject);
        place.setTypes(types);

        // The location comes from the "location" member, or is an empty Location when that key is
        // absent.
        Location location = locationDeserializer.prepareLocation(jsonObject);
        place.setLocation(location);

        place.setWifi(wifiParser.parseWifi(jsonObject));

        Location places_location = locationDeserializer.prepareLocation(jsonObject);
        place.setLocation(places_location);

        return place;
    }
}
