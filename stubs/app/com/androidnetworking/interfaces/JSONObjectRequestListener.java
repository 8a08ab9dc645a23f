/*
 * Stand-in for Fast Android Networking's JSONObjectRequestListener (library not served; see
 * com.androidnetworking.AndroidNetworking). The callback of ANRequest.getAsJSONObject, called on
 * the main thread.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

public interface JSONObjectRequestListener {

    void onResponse(JSONObject response);

    void onError(ANError anError);
}
