/*
 * Stand-in for play-services-maps' BitmapDescriptor (maps API replaced, see LatLng). The image of a
 * marker; made by BitmapDescriptorFactory and kept with the marker.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
