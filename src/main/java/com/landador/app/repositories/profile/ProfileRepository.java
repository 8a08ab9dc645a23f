/*
 * Handles the profile calls delete, detail, signOut, update and updatePhone, each sending a
 * ProfileRequests request through APIClient and answering through the caller's DataObjectListener.
 * delete, signOut and updatePhone hand back only the "message" string under "data". detail also
 * writes the fetched User into the default Realm before notifying the caller, and update leaves
 * parsing of the whole response to MeDeserializer.
 */
package com.landador.app.repositories.profile;

import android.content.Context;

import com.landador.app.beans.Me;
import com.landador.app.beans.User;
import com.landador.app.deserializer.MeDeserializer;
import com.landador.app.deserializer.UserDeserializer;
import com.landador.app.network.APIClient;
import com.landador.app.network.APIListener;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.requests.profile.ProfileRequests;
import com.landador.app.utils.Utils;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileRepository {

    public Context context;

    public ProfileRepository(Context context) {
        this.context = context;
    }

    /**
     * Takes no id, because the request comes entirely from ProfileRequests.delete(). A
     * JSONException from a missing "data" or "message" goes to Utils.handleError, and the listener
     * hears nothing.
     */
    public void delete(final DataObjectListener<String> stringDataObjectListener) {
        new APIClient(ProfileRequests.delete(), new APIListener() {
            @Override
            public void onError(String error) {
                stringDataObjectListener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {

                try {

                    JSONObject data = response.getJSONObject("data");
                    stringDataObjectListener.onResponse(data.getString("message"));

                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }

            }
        }).build();
    }

    public void detail(final DataObjectListener<User> userDataObjectListener) {
        new APIClient(ProfileRequests.detail(), new APIListener() {
            @Override
            public void onError(String error) {
                userDataObjectListener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {

                try {

                    JSONObject data = response.getJSONObject("data");
                    // Parsing happens before the transaction opens, so a JSONException thrown here
                    // leaves Realm untouched and nothing is written.
                    UserDeserializer meDeserializer = new UserDeserializer(context, data);
                    User user = meDeserializer.getUserDetail();
                    // store or refresh the user in the local database
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(user);
                    realm.commitTransaction();
                    // onResponse runs only after commitTransaction, so the caller gets a user
                    // already saved locally; copyToRealmOrUpdate replaces an existing object with
                    // the same primary key instead of adding a duplicate.
                    userDataObjectListener.onResponse(user);

                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }

            }
        }).build();
    }

    public void signOut(final DataObjectListener<String> stringDataObjectListener) {
        new APIClient(ProfileRequests.signOut(), new APIListener() {
            @Override
            public void onError(String error) {
                stringDataObjectListener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {

                try {

                    JSONObject data = response.getJSONObject("data");
                    stringDataObjectListener.onResponse(data.getString("message"));

                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }

            }
        }).build();
    }

    public void update(JSONObject params, final DataObjectListener<Me> meDataObjectListener) {
        new APIClient(ProfileRequests.update(params), new APIListener() {
            @Override
            public void onError(String error) {
                meDataObjectListener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {
                // Unlike the other handlers, this one has no try/catch and passes the full
                // response, not its "data" field, to MeDeserializer.prepareMe.
                MeDeserializer meDeserializer = new MeDeserializer();
                Me me = meDeserializer.prepareMe(response);
                meDataObjectListener.onResponse(me);
            }
        }).build();
    }

    /**
     * Same reply shape as delete and signOut: only data.message is passed to the listener.
     */
    public void updatePhone(JSONObject params, final DataObjectListener<String> stringDataObjectListener) {
        new APIClient(ProfileRequests.updatePhone(params), new APIListener() {
            @Override
            public void onError(String error) {
                stringDataObjectListener.onError(error);
            }

            @Override
            public void onResponse(JSONObject response) {

                try {

                    JSONObject data = response.getJSONObject("data");
                    stringDataObjectListener.onResponse(data.getString("message"));

                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }

            }
        }).build();
    }
}
