/*
 * Wraps the post create, delete and list calls: each method builds an APIClient around a
 * PostsRequests request, calls build(), and reports back only through the caller's
 * DataObjectListener, since nothing is returned. Server errors go straight to onError. On success
 * the handler reads the reply's "data" field and turns it into a Post, a message string or a page
 * of posts. The context is kept for the deserializers and for Utils.handleError.
 */
package com.landador.app.repositories.posts;

import android.content.Context;

import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.Post;
import com.landador.app.deserializer.MetaDeserializer;
import com.landador.app.deserializer.PostDetailDeserializer;
import com.landador.app.deserializer.PostsListDeserializer;
import com.landador.app.enums.PostMode;
import com.landador.app.network.APIClient;
import com.landador.app.network.APIListener;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.requests.posts.PostsRequests;
import com.landador.app.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class PostsRepository {
    /**
     * Passed to the deserializers and to Utils.handleError; it is public, so it can be replaced
     * after construction.
     */
    public Context context;

    public PostsRepository(Context context) {
        this.context = context;
    }

    /**
     * params go to PostsRequests.create as given; a success reply must hold a "data" object, which
     * PostDetailDeserializer turns into the Post handed to onResponse.
     */
    public void create(JSONObject params, final DataObjectListener<Post> postDataObjectListener) {
        new APIClient(PostsRequests.create(params), new APIListener() {
            @Override
            public void onError(String error) {
                postDataObjectListener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {

                try {
                    JSONObject data = response.getJSONObject("data");
                    PostDetailDeserializer postDetailDeserializer = new PostDetailDeserializer(context, data);
                    Post detailPost = postDetailDeserializer.preparePostsDetail();
                    postDataObjectListener.onResponse(detailPost);
                } catch (JSONException e) {
                    // Any JSONException in the try block ends here, for example a missing "data"
                    // object: the error goes to Utils.handleError and the listener gets neither
                    // onResponse nor onError.
                    Utils.handleError(context, e);
                }

            }
        }).build();
    }

    /**
     * The reply's "data" object must hold a "message" string, and that string is all the listener
     * receives; getString throws when the key is absent, which lands in the catch below.
     */
    public void delete(String postId, final DataObjectListener<String> postStringDataObjectListener) {
        new APIClient(PostsRequests.delete(postId), new APIListener() {
            @Override
            public void onError(String error) {
                postStringDataObjectListener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    String message = data.getString("message");
                    postStringDataObjectListener.onResponse(message);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        }).build();
    }

    /**
     * page, targetId and postMode are passed unchanged to PostsRequests.list.
     */
    public void list(int page, String targetId, PostMode postMode, final DataObjectListener<APIResponsePage<Post>> postDataObjectListener) {
        new APIClient(PostsRequests.list(page, targetId, postMode), new APIListener() {
            @Override
            public void onError(String error) {
                postDataObjectListener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    MetaDeserializer metaDeserializer = new MetaDeserializer();
                    PostsListDeserializer postsListDeserializer = new PostsListDeserializer(context, data);
                    List<Post> postList = postsListDeserializer.preparePostsList();
                    // Posts come from the "data" array, but MetaDeserializer is given the whole
                    // response, so the paging meta is read from the top level beside "data".
                    APIResponsePage<Post> postAPIResponsePage = new APIResponsePage<>(postList, metaDeserializer.prepareMeta(response));
                    postDataObjectListener.onResponse(postAPIResponsePage);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        }).build();
    }


}
