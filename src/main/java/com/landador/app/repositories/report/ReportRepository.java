package com.landador.app.repositories.report;

import android.content.Context;

import com.landador.app.network.APIClient;
import com.landador.app.network.APIListener;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.requests.report.ReportRequests;
import com.landador.app.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends user reports. Both calls reply with only a message string under "data".
 */
public class ReportRepository {
    public Context context;

    public ReportRepository(Context context) {
        this.context = context;
    }

    public void send(String type,
                     String reason,
                     String reasonId,
                     String jid,
                     final DataObjectListener<String> stringDataObjectListener) {
        // The four values go to ReportRequests.send unchanged, in this order.
        new APIClient(ReportRequests.send(type, reason, reasonId, jid), new APIListener() {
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
                    // A malformed reply is only passed to Utils.handleError, and the listener is
                    // not called.
                    Utils.handleError(context, e);
                }

            }
        }).build();
    }

    public void sendOther(String type,
                          String reason,
                          String reasonId,
                          String postSlug,
                          String details,
                          final DataObjectListener<String> stringDataObjectListener) {
        // sendOther names its target by postSlug and adds free-text details in place of a jid.
        new APIClient(ReportRequests.sendOther(type, reason, reasonId, postSlug, details), new APIListener() {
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
