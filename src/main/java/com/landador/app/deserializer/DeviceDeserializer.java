/*
 * Maps a JSON object onto a Device with Gson by reparsing its text, so Device fields are filled by
 * matching JSON key names.
 */
package com.landador.app.deserializer;

import com.landador.app.beans.Device;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

public class DeviceDeserializer {

    public Device prepareDevice(JSONObject jsonObject){
        JsonObject object = (JsonObject) JsonParser.parseString(jsonObject.toString());
        return new Gson().fromJson(object,Device.class);
    }
}
