/*
 * Maps an org.json object to a StatusWifi bean by serializing it to text and letting Gson fill
 * fields by matching names.
 */
package com.landador.app.deserializer;

import com.landador.app.beans.StatusWifi;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

public class StatusDeserializer {
    public StatusDeserializer(){}

    public StatusWifi prepareStatus (JSONObject json) {
        JsonObject obj = (JsonObject) JsonParser.parseString(json.toString());
        return new Gson().fromJson(obj, StatusWifi.class);
    }

}
