/*
 * Turns a JSON array of request objects into WifiRequest beans, each with an id, a username, an
 * optional avatar URL and an Image. getWifiRequests walks the array in order and calls
 * prepareImage on each element, reading the nested "cover" object and falling back to "avatarUrl".
 * The stored Context is used both to report parse errors and to pick the density key for the image
 * URL.
 */
package com.landador.app.deserializer;

import android.content.Context;

import com.landador.app.beans.Image;
import com.landador.app.beans.Metadata;
import com.landador.app.beans.WifiRequest;
import com.landador.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WifiRequestDeserializer {

    /**
     * Used by Utils.handleError on a parse failure and by Utils.getDeviceDensity to choose the
     * image URL key.
     */
    public Context context;
    public JSONArray jsonArray;

    public WifiRequestDeserializer(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    /**
     * A missing id or username throws JSONException, which ends the loop. That element and all
     * later ones are dropped, the rows parsed before it are returned, and the error goes to
     * Utils.handleError.
     */
    public List<WifiRequest> getWifiRequests() {
        List<WifiRequest> wifiRequests = new ArrayList<>();
        JSONObject requestObject;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                requestObject = jsonArray.getJSONObject(i);
                WifiRequest wifiRequest = new WifiRequest();
                if (requestObject != null) {
                    wifiRequest.setId(requestObject.getString("id"));
                    wifiRequest.setUsername(requestObject.getString("username"));
                    if (requestObject.has("avatarUrl")) {
                        wifiRequest.setAvatarUrl(requestObject.getString("avatarUrl"));
                    }
                    // Because "cover" wins, avatarUrl becomes the image URL only when cover is
                    // absent or JSON null. With no cover, avatarUrl is therefore set both as the
                    // avatar and as the image URL.
                    wifiRequest.setImage(prepareImage(requestObject, "cover", "avatarUrl"));
                }
                wifiRequests.add(wifiRequest);
            }
        } catch (JSONException e) {
            Utils.handleError(context, e);
        }
        return wifiRequests;
    }

    /**
     * Fills an Image from the nested object under urlsName. The plain string under fallbackName is
     * used only when that object is missing. A JSONException is logged and the partly filled Image
     * is returned.
     */
    public Image prepareImage(JSONObject wifiRequestJson, String urlsName, String fallbackName) {
        Image image = new Image();
        try {
            // A JSON null reads back through getString as the text "null", so this test skips null
            // values. A nested object reads back as its JSON text instead.
            if (wifiRequestJson.has(urlsName) && !wifiRequestJson.getString(urlsName).equals("null")) {
                JSONObject image_json = wifiRequestJson.getJSONObject(urlsName);
                if (image_json.has("urls") && !image_json.getString("urls").equals("null")) {
                    JSONObject urls = image_json.getJSONObject("urls");
                    // If urls has no entry for the device density key, getString throws, and the
                    // metadata below is never read.
                    image.setUrl(urls.getString(Utils.getDeviceDensity(context)));
                }
                if (image_json.has("metadata") && !image_json.getString("metadata").equals("null")) {
                    Metadata metadata = new Metadata();
                    JSONObject metadata_json = image_json.getJSONObject("metadata");
                    // All four metadata fields are required. A missing one throws before
                    // setMetadata, so the image keeps its URL but has no metadata.
                    metadata.setContrast(metadata_json.getString("contrast"));
                    metadata.setDominant(metadata_json.getString("dominant"));
                    metadata.setName(metadata_json.getString("name"));
                    metadata.setRatio(metadata_json.getInt("ratio"));
                    image.setMetadata(metadata);
                }
            } else {
                if (wifiRequestJson.has(fallbackName) && !wifiRequestJson.getString(fallbackName).equals("null")) {
                    image.setUrl(wifiRequestJson.getString(fallbackName));
                }
            }
        } catch (JSONException e) {
            Timber.e("prepareImage %s", e.getMessage());
        }
        return image;
    }
}
