/*
 * Converts an org.json object into a Me bean by serializing it to text, reparsing it with Gson and
 * letting Gson map fields by name.
 */
package com.landador.app.deserializer;

import com.landador.app.beans.Me;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

public class MeDeserializer {
    public MeDeserializer() { }

    public Me prepareMe(JSONObject object) {
        JsonObject obj = (JsonObject) JsonParser.parseString(object.toString());
        return new Gson().fromJson(obj, Me.class);
    }

}
