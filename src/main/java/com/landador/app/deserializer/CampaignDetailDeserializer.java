/*
 * Builds a Campaign from one campaign JSON object. It reparses the org.json text into a Gson tree
 * and copies each optional field only when its key is present. The image comes from
 * ImageDeserializer using the "cover" and "picture" keys, and the place is handed to
 * PlaceDetailDeserializer.
 */
package com.landador.app.deserializer;

import android.content.Context;

import com.landador.app.beans.Campaign;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

public class CampaignDetailDeserializer {

    public Context context;
    public JSONObject jsonObject;

    public CampaignDetailDeserializer(Context context, JSONObject jsonObject) {
        this.context = context;
        this.jsonObject = jsonObject;
    }

    public Campaign getCampaignDetail() {
        ImageDeserializer deserializer = new ImageDeserializer(context);
        // Round-trips through the JSON text to get a Gson tree; the cast assumes the top level is
        // an object.
        JsonObject jsonObject = (JsonObject) JsonParser.parseString(this.jsonObject.toString());
        Campaign campaign = new Campaign();
        // has only checks that the key is there, so a present key whose value cannot be read as a
        // string makes getAsString throw, and nothing here catches it.
        if (jsonObject.has("id")) {
            campaign.setId(jsonObject.get("id").getAsString());
        }
        if (jsonObject.has("title")) {
            campaign.setTitle(jsonObject.get("title").getAsString());
        }
        if (jsonObject.has("picture")) {
            campaign.setPicture(jsonObject.get("picture").getAsString());
        }
        campaign.setImage(deserializer.prepareImage(jsonObject, "cover", "picture"));

        if (jsonObject.has("body")) {
            campaign.setBody(jsonObject.get("body").getAsString());
        }
        if (jsonObject.has("createdAt")) {
            campaign.setCreatedAt(jsonObject.get("createdAt").getAsString());
        }
        if (jsonObject.has("place")) {
            // The place is taken from the original org.json object, because
            // PlaceDetailDeserializer takes a JSONObject rather than a Gson tree.
            campaign.setPlace(new PlaceDetailDeserializer(context,this.jsonObject.optJSONObject("place")).getPlaceDetail());
        }
        return campaign;
    }
}
