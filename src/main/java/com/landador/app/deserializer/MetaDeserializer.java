/*
 * Extracts the "meta" object of an API response into an APIResponseMeta bean through a Gson round
 * trip. If the key is absent, or reading it as an object throws a JSONException, the
 * default-constructed APIResponseMeta is returned and the exception goes to Utils.handleLog.
 */
package com.landador.app.deserializer;

import com.landador.app.beans.APIResponseMeta;
import com.landador.app.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaDeserializer {
    public MetaDeserializer() { }

    public APIResponseMeta prepareMeta(JSONObject object) {
        APIResponseMeta meta = new APIResponseMeta();
        if (object.has("meta")) {
            try {
                JsonObject obj = (JsonObject) JsonParser.parseString(object.getJSONObject("meta").toString());
                meta = new Gson().fromJson(obj, APIResponseMeta.class);
            } catch (JSONException e) {
                Utils.handleLog(e);
            }
        }
        return meta;
    }
}
