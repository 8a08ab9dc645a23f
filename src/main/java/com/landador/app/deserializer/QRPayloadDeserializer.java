/*
 * Maps an org.json object to a QRPayload bean by serializing it to text and letting Gson fill
 * fields by name, with no handling of individual keys.
 */
package com.landador.app.deserializer;

import com.landador.app.beans.QRPayload;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

public class QRPayloadDeserializer {

    public QRPayloadDeserializer() { }

    public QRPayload prepareQRPayload(JSONObject object) {
        JsonObject obj = (JsonObject) JsonParser.parseString(object.toString());
        return new Gson().fromJson(obj, QRPayload.class);
    }

}
