/*
 * Wraps a JSON array of invited-user ids and reads it, in array order, into a list of strings.
 */
package com.landador.app.deserializer;

import com.landador.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GuestDeserializer {

    public JSONArray jsonArray;

    public GuestDeserializer(JSONArray data) {
        this.jsonArray = data;
    }

    /**
     * The ids of the users already invited to the event: "event/{id}/invites" lists them as
     * strings. A bad element is logged and skipped.
     */
    public List<String> getCheckedGuests() {
        // A new list is built on every call, so callers may change it freely; an empty array gives
        // an empty list.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < this.jsonArray.length(); i++) {
            try {
                ids.add(this.jsonArray.getString(i));
            } catch (JSONException e) {
                Utils.handleLog(e);
            }
        }
        return ids;
    }
}
