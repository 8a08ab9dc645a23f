/*
 * Turns a JSON array of post objects into a list of Post beans through PostDetailDeserializer. The
 * try wraps the whole loop, so one failing element stops parsing. The error is logged under the
 * "PostsListDeserializer" tag, ErrorMessage.display is called, and the posts parsed before it are
 * returned.
 */
package com.landador.app.deserializer;

import android.content.Context;

import com.landador.app.beans.Post;
import com.landador.app.utils.ErrorMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class PostsListDeserializer {

    public Context context;
    public JSONArray jsonArray;

    public PostsListDeserializer(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    public List<Post> preparePostsList() {
        List<Post> posts = new ArrayList<>();

        try {
            for (int i = 0; i < this.jsonArray.length(); i++) {
                posts.add(new PostDetailDeserializer(this.context, this.jsonArray.getJSONObject(i)).preparePostsDetail());
            }
        } catch (JSONException e) {
            Timber.tag("PostsListDeserializer").e(e);
            ErrorMessage.display(this.context);
        }

        return posts;
    }
}
