/*
 * Stand-in for play-services-maps' BitmapDescriptorFactory (maps API replaced, see LatLng). Only
 * fromBitmap is called (by MyClusterManagerRenderer and android-maps-utils' DefaultClusterRenderer).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * This works before any map is loaded; the library's factory throws until the maps API has
     * been initialized.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
