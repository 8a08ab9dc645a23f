/*
 * Builds a Post bean from one post object, including its image and, when present, its poster as a
 * User with its own avatar image. Both images come from ImageDeserializer, which prefers a nested
 * object over a flat URL field.
 */
package com.landador.app.deserializer;

import android.content.Context;

import com.landador.app.beans.Image;
import com.landador.app.beans.Post;
import com.landador.app.beans.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

public class PostDetailDeserializer {

    public Context context;
    public JSONObject jsonObject;

    public PostDetailDeserializer(Context context, JSONObject jsonObject) {
        this.context = context;
        this.jsonObject = jsonObject;
    }

    public Post preparePostsDetail() {
        Post post = new Post();
        JsonObject json = (JsonObject) JsonParser.parseString(jsonObject.toString());
        ImageDeserializer imageDeserializer = new ImageDeserializer(this.context);

        // The post id is read without a has check, so the input is expected to carry it; the same
        // holds for the poster's "id" below.
        post.setId(json.get("id").getAsString());

        if (json.has("text"))
            post.setText(json.get("text").getAsString());

        if (json.has("media"))
            post.setMedia(json.get("media").getAsString());

        // The image is set even when there is no "cover" or "media", giving an empty Image.
        // "media" serves both as the raw media string and as the fallback image URL.
        Image image = imageDeserializer.prepareImage(json, "cover", "media");
        post.setImage(image);

        if (json.has("createdAt")) {
            post.setCreatedAt(json.get("createdAt").getAsString());
        }

        if (json.has("poster")) {
            User user = new User();
            JsonObject posterObject = json.getAsJsonObject("poster");
            user.setId(posterObject.get("id").getAsString());

            if (posterObject.has("username"))
                user.setUsername(posterObject.get("username").getAsString());

            if (posterObject.has("avatarUrl"))
                user.setAvatarUrl(posterObject.get("avatarUrl").getAsString());

            user.setImage(imageDeserializer.prepareImage(posterObject,"avatar", "avatarUrl"));
            post.setPoster(user);
        }

        return post;
    }
}
