/*
 * Parses the "data" array of a notification response into Notification beans. Each element is
 * converted from org.json to a Gson tree, and its known keys are copied one by one into setters;
 * missing keys leave the bean's defaults. A JSONException anywhere, including a missing "data"
 * array, ends the loop and is passed to Utils.handleError. The notifications parsed before it are
 * still returned.
 */
package com.landador.app.deserializer;

import android.content.Context;

import com.landador.app.beans.Notification;
import com.landador.app.beans.Picture;
import com.landador.app.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDeserializer {
    public Context context;
    public JSONObject jsonObject;

    public NotificationDeserializer(Context context, JSONObject jsonObject) {
        this.context = context;
        this.jsonObject = jsonObject;
    }

    public List<Notification> prepareNotifications() {
        List<Notification> notifications = new ArrayList<>();

        try {
            JSONArray jsonArray = this.jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                Notification notification = new Notification();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    // Serializing to text and reparsing lets the rest of the loop use Gson's
                    // JsonObject API, including has and isJsonNull.
                    JsonObject json = (JsonObject) JsonParser.parseString(jsonObject.toString());
                    ImageDeserializer imageDeserializer = new ImageDeserializer(this.context);

                    // This is the only key read without a has check, so every element is expected
                    // to carry an "id".
                    notification.setId(json.get("id").getAsString());

                    if (json.has("createdAt")) {
                        notification.setCreatedAt(json.get("createdAt").getAsString());
                    }

                    if (json.has("body")) {
                        notification.setBody(json.get("body").getAsString());
                    }

                    if (json.has("args")) {
                        JsonArray args = json.getAsJsonArray("args");
                        int length = args.size();
                        // An empty args array leaves the notification's args unset rather than
                        // storing a zero-length array.
                        if (length > 0) {
                            String[] arrayArgs = new String[length];

                            for(int j = 0; j < length; ++j) {
                                JsonElement argsElement = args.get(j);
                                // JSON-null slots stay null, so the array keeps the same length
                                // and positions as the JSON list; for example ["a", null, "b"]
                                // gives {"a", null, "b"}.
                                if (argsElement != null && !argsElement.isJsonNull()) {
                                    arrayArgs[j] = argsElement.getAsString();
                                }
                            }

                            notification.setArgs(arrayArgs);
                        }
                    }

                    if (json.has("clicked")) {
                        notification.setClicked(json.get("clicked").getAsBoolean());
                    }

                    if (json.has("picture")) {
                        Picture picture = new Picture();
                        JsonObject picObject = json.getAsJsonObject("picture");
                        if (picObject.has("backgroundColor")) {
                            picture.setBackgroundColor(picObject.get("backgroundColor").getAsString());
                        }
                        if (picObject.has("foregroundColor")) {
                            picture.setForegroundColor(picObject.get("foregroundColor").getAsString());
                        }
                        if (picObject.has("placeholderName")) {
                            picture.setPlaceholderName(picObject.get("placeholderName").getAsString());
                        }
                        if (picObject.has("url")) {
                            picture.setUrl(picObject.get("url").getAsString());
                        }
                        notification.setPicture(picture);
                        // The Image is built from the top-level element, not from the picture
                        // object. It uses a top-level "cover" object, or else a top-level "url"
                        // string, and it is only set when "picture" exists.
                        notification.setImage(imageDeserializer.prepareImage(json, "cover", "url"));
                    }

                    // place, event and friend are stored as plain strings and skipped when the
                    // value is JSON null.
                    if (json.has("place") && !json.get("place").isJsonNull()) {
                        notification.setPlace(json.get("place").getAsString());
                    }

                    if (json.has("event") && !json.get("event").isJsonNull()) {
                        notification.setEvent(json.get("event").getAsString());
                    }

                    if (json.has("friend") && !json.get("friend").isJsonNull()) {
                        notification.setFriend(json.get("friend").getAsString());
                    }

                    if (json.has("type")) {
                        notification.setType(json.get("type").getAsString());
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
