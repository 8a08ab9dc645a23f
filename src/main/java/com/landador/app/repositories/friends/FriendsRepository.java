/*
 * Wraps the friends endpoints as callback-style calls. Each method gets a request from
 * FriendsRequests and attaches an APIListener. That listener passes transport errors unchanged to
 * the caller's DataObjectListener and turns a successful JSON reply into a typed result. The
 * method then calls build() on the client. The only shared state is the Context, which goes to the
 * deserializers and to Utils.handleError. When a reply cannot be parsed, the error goes to
 * Utils.handleError and the caller's listener gets no callback in any method here.
 */
package com.landador.app.repositories.friends;

import android.content.Context;

import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.Contact;
import com.landador.app.beans.Section;
import com.landador.app.beans.User;
import com.landador.app.deserializer.ContactDeserializer;
import com.landador.app.deserializer.MetaDeserializer;
import com.landador.app.deserializer.UserListDeserializer;
import com.landador.app.network.APIClient;
import com.landador.app.network.APIListener;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.requests.friends.FriendsRequests;
import com.landador.app.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsRepository {

    /**
     * Set by the constructor and read inside every response callback, both for deserializers and
     * for error handling; it is public, so reassigning it changes what later callbacks use.
     */
    public Context context;

    public FriendsRepository(Context context) {
        this.context = context;
    }

    /**
     * Sends a friend add for userId and reports the text at data.message. If data or message is
     * missing, the JSONException goes to Utils.handleError and neither onResponse nor onError
     * fires.
     */
    public void add(String userId, final DataObjectListener<String> listener) {
        APIClient apiClient = new APIClient(FriendsRequests.add(userId), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    String message = data.getString("message");
                    listener.onResponse(message);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });

        // build() is the last step, after the client already holds its listener, so every callback
        // path is in place before it runs.
        apiClient.build();
    }

    /**
     * Same flow as add but for removing the friend; the result is again data.message, and a reply
     * without it ends in Utils.handleError only.
     */
    public void delete(String userId, final DataObjectListener<String> listener) {
        APIClient apiClient = new APIClient(FriendsRequests.delete(userId), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    String message = data.getString("message");
                    listener.onResponse(message);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });

        apiClient.build();
    }

    /**
     * Fetches one page of friends, with page and per passed unchanged to FriendsRequests.list. The
     * data array becomes the User list, and the whole response goes to MetaDeserializer for paging
     * info; both are combined into one APIResponsePage. A reply whose data is not an array throws
     * before any page is made.
     */
    public void list(int page, int per, final DataObjectListener<APIResponsePage<User>> listener) {
        APIClient apiClient = new APIClient(FriendsRequests.list(page, per), new APIListener() {
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    UserListDeserializer userListDeserializer = new UserListDeserializer(context, data);
                    MetaDeserializer metaDeserializer = new MetaDeserializer();
                    APIResponsePage<User> apiResponsePage = new APIResponsePage<User>(userListDeserializer.getUsers(), metaDeserializer.prepareMeta(response));
                    listener.onResponse(apiResponsePage);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }
        });

        apiClient.build();
    }

    /**
     * Sends the caller-built body as is. The reply's data object, the caller's mContactList and
     * deviceCountryISO all go to ContactDeserializer.getContactFromDATA, and its List of Section
     * is what the listener receives. mContactList is only read here, inside the callback, so it
     * must still hold the same contacts when the reply arrives.
     */
    public void sendContacts(JSONObject body, final List<Contact> mContactList, final String deviceCountryISO, final DataObjectListener<List<Section>> listener) {
        APIClient apiClient = new APIClient(FriendsRequests.sendContacts(body), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");

                    ContactDeserializer contactDeserializer = new ContactDeserializer();
                    List<Section> contactList = contactDeserializer.getContactFromDATA(context, data, mContactList, deviceCountryISO);
                    listener.onResponse(contactList);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        });

        apiClient.build();
    }
}
