/*
 * Stand-in for play-services-maps' CameraPosition (maps API replaced, see LatLng). Where the camera
 * looks: target, zoom (Web Mercator level: the world is 256 dp * 2^zoom wide), tilt and bearing in
 * degrees. The stand-in map draws nothing, so tilt and bearing are only kept, not applied.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    /**
     * Only target and zoom can be set, and tilt and bearing always come out 0; the library's
     * Builder also has tilt() and bearing().
     */
    public static final class Builder {
        private LatLng target;
        private float zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, 0f, 0f);
        }
    }
}
