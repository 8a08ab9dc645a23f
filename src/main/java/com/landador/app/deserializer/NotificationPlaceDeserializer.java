/*
 * Parses the "data" array of a response into NotifPlace beans. Sender fields come from the nested
 * "from" object, and the type is the first entry TypesParser reports for the nested "place"
 * object. A JSONException ends the loop and is passed to Utils.handleError, and the entries
 * gathered before it are returned.
 */
package com.landador.app.deserializer;

import android.content.Context;

import com.landador.app.beans.NotifPlace;
import com.landador.app.utils.Utils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TypesParser;

public class NotificationPlaceDeserializer {
    public Context context;
    public JSONObject jsonObject;

    public NotificationPlaceDeserializer(Context context, JSONObject jsonObject) {
        this.context = context;
        this.jsonObject = jsonObject;
    }

    public List<NotifPlace> prepareNotifications() {
        List<NotifPlace> notifications = new ArrayList<>();

        try {
            JSONArray jsonArray = this.jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                NotifPlace notification = new NotifPlace();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null ) {
                    JsonObject json = (JsonObject) JsonParser.parseString(jsonObject.toString());
                    ImageDeserializer imageDeserializer = new ImageDeserializer(this.context);
                    final TypesParser typesParser = new TypesParser();

                    // Only "id" is read without a has check, so every element is expected to carry
                    // it.
                    notification.setId(json.get("id").getAsString());

                    if (json.has("createdAt")) {
                        notification.setCreatedAt(json.get("createdAt").getAsString());
                    }

                    if (json.has("body")) {
                        notification.setBody(json.get("body").getAsString());
                    }

                    // Without a "from" object, both the avatar URL and the image stay unset.
                    if (json.has("from")) {
                        JsonObject fromObject = json.getAsJsonObject("from");
                        if (fromObject.has("avatarUrl")) {
                            notification.setAvatarUrl(fromObject.get("avatarUrl").getAsString());
                        }

                        // The image comes from the sender: its "cover" object if present and
                        // non-null, otherwise its "avatarUrl" string. It is still set, as an empty
                        // Image, when the sender has neither.
                        notification.setImage(imageDeserializer.prepareImage(fromObject, "cover", "avatarUrl"));

                    }

                    if (json.has("title")) {
                        notification.setTitle(json.get("title").getAsString());
                    }

                    if (json.has("place") && ! json.get("place").isJsonNull()) {
                        RealmList<String> types = typesParser.parseTypes(json.get("place").getAsJsonObject());
                        // An empty type list leaves the type unset, and when there are several
                        // types only the first is kept.
                        if (!types.isEmpty()){
                            notification.setType(types.first());
                        }
                    }

                    notifications.add(notification);
                }
            }
        } catch (JSONException e) {
            Utils.handleError(this.context, e);
        }

        return notifications;
    }
}
