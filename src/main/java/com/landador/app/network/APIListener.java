/*
 * Callback pair that APIClient uses for a JSON reply or a flattened error string.
 */
package com.landador.app.network;

import org.json.JSONObject;

public interface APIListener {
    void onResponse(JSONObject response);

    void onError(String errorInformation);
}
