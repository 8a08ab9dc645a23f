/*
 * Sends reports about an item or place through ReportRequests and gives the server's confirmation
 * message back through a DataObjectListener. send and sendOther differ only in the request they
 * build; both read "message" from the reply's "data" object and hand that string to the listener.
 */
package com.landador.app.repositories.report;

import android.content.Context;

import com.landador.app.network.APIClient;
import com.landador.app.network.APIListener;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.requests.report.ReportRequests;
import com.landador.app.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportRepository {
    public Context context;

    public ReportRepository(Context context) {
        this.context = context;
    }

    /**
     * All four strings go to ReportRequests.send in this order with no checks here, so null or
     * empty values reach the request builder unchanged.
     */
    public void send(String itemId,
                     String placeId,
                     String type,
                     String description,
                     final DataObjectListener<String> stringDataObjectListener) {
        new APIClient(ReportRequests.send(itemId, placeId, type, description), new APIListener() {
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
                    // A reply lacking data.message raises a JSONException that is caught here, so
                    // the error reaches Utils.handleError and the listener receives no callback.
                    Utils.handleError(context, e);
                }

            }
        }).build();
    }

    public void sendOther(String itemId,
                          String placeId,
                          String type,
                          String description,
                          String message,
                          final DataObjectListener<String> stringDataObjectListener) {
        // sendOther adds the user's free-text message after the description.
        new APIClient(ReportRequests.sendOther(itemId, placeId, type, description, message), new APIListener() {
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
                    // Same handling as in send: on a JSONException the listener is not called.
                    Utils.handleError(context, e);
                }

            }
        }).build();
    }

}
