/*
 * Builds an Image bean from a Gson object. It prefers a nested image object under the key named by
 * type and falls back to a flat URL string under the key named by img_url. In the nested form, the
 * URL is the entry whose key matches the device density from Utils, and the object may also carry
 * display metadata.
 */
package com.landador.app.deserializer;

import android.content.Context;

import com.landador.app.beans.Image;
import com.landador.app.beans.Metadata;
import com.landador.app.utils.Utils;
import com.google.gson.JsonObject;

public class ImageDeserializer {
    public Context context;

    public ImageDeserializer(Context context) {
        this.context = context;
    }

    /**
     * If neither key is present with a non-null value, the returned Image is empty rather than
     * null.
     */
    public Image prepareImage(JsonObject obj, String type, String img_url){
        Image image = new Image();

        if (obj.has(type) && ! obj.get(type).isJsonNull()) {
            JsonObject cover = obj.getAsJsonObject(type);
            if (cover.has("urls") && ! cover.get("urls").isJsonNull()) {
                JsonObject urls = cover.getAsJsonObject("urls");
                String density = Utils.getDeviceDensity(context);
                // Only the entry keyed by the density string is read here.
                String url = urls.get(density).getAsString();
                image.setUrl(url);
            }

            if (cover.has("metadata") && !cover.get("metadata").isJsonNull()) {
                Metadata metadata = new Metadata();
                JsonObject imageMetadata = cover.getAsJsonObject("metadata");

                metadata.setContrast(imageMetadata.get("contrast").getAsString());
                metadata.setDominant(imageMetadata.get("dominant").getAsString());
                metadata.setName(imageMetadata.get("name").getAsString());
                metadata.setRatio(imageMetadata.get("ratio").getAsInt());
                image.setMetadata(metadata);
            }
        } else if (obj.has(img_url) && ! obj.get(img_url).isJsonNull()) {
            String url = obj.get(img_url).getAsString();
            image.setUrl(url);
        }

        return image;
    }
}
