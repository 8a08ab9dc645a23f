/*
 * Builds a User bean from one user object through a Gson instance with a custom User adapter, and
 * as a side effect stores the user's id in shared preferences. The adapter copies id, username,
 * phone and email when present, keeps the avatar URL only when it is a non-empty string, and
 * builds the avatar image. A null input gives a default User and writes nothing to preferences.
 */
package com.landador.app.deserializer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.landador.app.beans.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class UserDeserializer {

    public Context context;
    public JSONObject jsonObject;
    public SharedPreferences preferences;

    public UserDeserializer(Context context, JSONObject jsonObject) {
        this.context = context;
        this.jsonObject = jsonObject;
        // Opens the "LandaDorActions" preferences once per instance. The adapter below writes the
        // user id there.
        this.preferences = this.context.getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE);
    }

    public User getUserDetail() {
        User user = new User();

        if (this.jsonObject != null) {
            JsonObject json = (JsonObject) JsonParser.parseString(this.jsonObject.toString());

            GsonBuilder gsonBuilder = new GsonBuilder();
            // The lambda reads this.context and the preferences opened in the constructor. A new
            // Gson and adapter are built on each call to getUserDetail.
            gsonBuilder.registerTypeAdapter(User.class, (JsonDeserializer<User>) (element, typeOfT, context) -> {

                ImageDeserializer imageDeserializer = new ImageDeserializer(this.context);
                User parsedUser = new User();
                JsonObject jsonObject = element.getAsJsonObject();

                if (jsonObject.has("id")) {
                    parsedUser.setId(jsonObject.get("id").getAsString());
                }

                if (jsonObject.has("username")) {
                    parsedUser.setUsername(jsonObject.get("username").getAsString());
                }

                if (jsonObject.has("phone")) {
                    parsedUser.setPhone(jsonObject.get("phone").getAsString());
                }

                if (jsonObject.has("email")) {
                    parsedUser.setEmail(jsonObject.get("email").getAsString());
                }

                // The avatar URL is kept only if it is present, not JSON null and non-empty; for
                // example "avatarUrl": "" leaves it unset, though the image below can still come
                // from an "avatar" object.
                if (jsonObject.has("avatarUrl") && !jsonObject.get("avatarUrl").isJsonNull()
                        && !TextUtils.isEmpty(jsonObject.get("avatarUrl").getAsString())) {
                    parsedUser.setAvatarUrl(jsonObject.get("avatarUrl").getAsString());
                }

                parsedUser.setImage(imageDeserializer.prepareImage(jsonObject,"avatar", "avatarUrl"));

                if (jsonObject.has("id")) {
                    String userId = jsonObject.get("id").getAsString();
                    // apply writes in the background and replaces any id stored earlier; this runs
                    // on every parse of an object that has an "id".
                    preferences.edit().putString("id", userId).apply();
                }

                return parsedUser;
            });

            Gson userGson = gsonBuilder.create();
            user = userGson.fromJson(json, User.class);
        }

        return user;
    }
}
