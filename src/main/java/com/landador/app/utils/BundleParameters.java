/*
 * Builds Bundles of parameters for a place (first type as category, private and business flags)
 * and for a scene name, under fixed keys.
 */
package com.landador.app.utils;

import android.os.Bundle;

import com.landador.app.beans.Place;

public class BundleParameters {


    public static Bundle getPlace(Place place) {
        // A null place or one without types gives an empty bundle, so getAll then returns a bundle
        // that holds only scene_name.
        if (place == null || place.getTypes() == null || place.getTypes().isEmpty()) {
            return new Bundle();
        }
        Bundle bundle = new Bundle();

        bundle.putString("category", place.getTypes().first());
        bundle.putBoolean("is_private", place.getPrivate());
        bundle.putBoolean("is_business", place.getBusiness());

        return bundle;
    }

    public static Bundle getSceneName(String sceneName) {
        Bundle bundle = new Bundle();
        bundle.putString("scene_name", sceneName);
        return bundle;
    }

    public static Bundle getAll(Place place, String sceneName) {
        Bundle bundle = BundleParameters.getPlace(place);
        bundle.putString("scene_name", sceneName);
        return bundle;
    }
}
