/*
 * Turns a JSON array of user objects into a list of User beans. Status, username, id and avatar
 * URL are copied by hand, and each avatar image is built. Each element is read in its own try, so
 * a JSONException for one element is passed to Utils.handleError and only that element is dropped.
 * Unlike UserDeserializer, nothing is written to preferences.
 */
package com.landador.app.deserializer;

import android.content.Context;

import com.landador.app.beans.User;
import com.landador.app.utils.Utils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListDeserializer {

    public Context context;
    public JSONArray jsonArray;

    public UserListDeserializer(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    public List<User> getUsers() {
        List<User> friends = new ArrayList<>();

        for (int i= 0; i < this.jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = this.jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    JsonObject json = (JsonObject) JsonParser.parseString(jsonObject.toString());

                    User friend = new User();
                    if (json.has("status"))
                        friend.setStatus(json.get("status").getAsString());

                    if (json.has("username"))
                        friend.setUsername(json.get("username").getAsString());

                    if (json.has("id"))
                        friend.setId(json.get("id").getAsString());

                    // A JSON-null avatarUrl is skipped, but an empty string is still stored.
                    if (json.has("avatarUrl") && !json.get("avatarUrl").isJsonNull()) {
                        friend.setAvatarUrl(json.get("avatarUrl").getAsString());
                    }

                    ImageDeserializer imageDeserializer = new ImageDeserializer(context);
                    // The image prefers a non-null "avatar" object and falls back to "avatarUrl".
                    // With neither, an empty Image is set.
                    friend.setImage(imageDeserializer.prepareImage(json,"avatar", "avatarUrl"));
                    friends.add(friend);
                }
            } catch (JSONException e) {
                Utils.handleError(this.context, e);
            }
        }

        return friends;
    }
}
