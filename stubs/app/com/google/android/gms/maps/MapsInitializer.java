/*
 * Stand-in for play-services-maps' MapsInitializer (maps API replaced, see model/LatLng). The real
 * one loads the maps renderer from the Google Play services app; the stand-in map needs nothing
 * loaded, so initialize only answers success.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
