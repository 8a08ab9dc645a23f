/*
 * Wraps two account calls: each method builds an APIClient from an AuthRequests request and an
 * anonymous APIListener, calls build(), and passes the outcome to the caller's DataObjectListener.
 * The context held by the repository is used only to report JSON parsing failures through
 * Utils.handleError.
 */
package com.landador.app.repositories.auth;

import android.content.Context;

import com.landador.app.beans.Me;
import com.landador.app.beans.OnBoardedState;
import com.landador.app.deserializer.MeDeserializer;
import com.landador.app.network.APIClient;
import com.landador.app.network.APIListener;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.requests.auth.AuthRequests;
import com.landador.app.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthRepository {

    public Context context;

    public AuthRepository(Context context) {
        this.context = context;
    }

    public void updateUsername(JSONObject requestParams,
        final DataObjectListener<Me> listener
    ) {
        // The whole response, not its "data" object, goes to MeDeserializer, and this callback has
        // no JSONException handling.
        new APIClient(AuthRequests.updateUsername(requestParams), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                Me me = new MeDeserializer().prepareMe(response);

                listener.onResponse(me);
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }

    public void validateUserData(
        final DataObjectListener<OnBoardedState> listener
    ) {
        new APIClient(AuthRequests.validateUserData(), new APIListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject responseObject = response.getJSONObject("data");
                    // Both "id" and "onboarded" must be present under "data". A missing key throws
                    // and goes to Utils.handleError, and the listener then gets neither onResponse
                    // nor onError.
                    OnBoardedState state = new OnBoardedState(
                        responseObject.getString("id"), responseObject.getBoolean("onboarded")
                    );

                    listener.onResponse(state);
                } catch (JSONException e) {
                    Utils.handleError(context, e);
                }
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        }).build();
    }
}
