/*
 * Stand-in for play-services-maps' Projection (maps API replaced, see model/LatLng). A snapshot of the
 * camera and the map view's size that converts between ground and view pixels with the Web Mercator
 * projection: the world is 256 dp * 2^zoom wide (256 px tiles at the device density) for 360 degrees
 * of longitude, and the camera target sits at the centre of the view. Bearing and tilt are not
 * applied (the stand-in draws no map; the app keeps both at 0). getVisibleRegion gives the ground the
 * view covers, which is what a map search sends as its box.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    final int width;
    final int height;
    private final double worldSize;
    private final double targetX;
    private final double targetY;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        this.targetX = worldX(camera.target.longitude);
        this.targetY = worldY(camera.target.latitude);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromView(0, height);
        LatLng farRight = fromView(width, 0);
        LatLngBounds bounds;
        if (width >= worldSize) {
            // The view is wider than the world: every longitude is in sight.
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180.0),
                    new LatLng(farRight.latitude, Math.nextDown(180.0)));
        } else {
            bounds = new LatLngBounds(nearLeft, farRight);
        }
        return new VisibleRegion(nearLeft, farRight, bounds);
    }

    /** Where a ground point lies in the map view, in pixels from its top-left corner. */
    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - targetX;
        // The nearer of the point's copies east or west of the target.
        dx = dx - worldSize * Math.floor(dx / worldSize + 0.5);
        double dy = worldY(location.latitude) - targetY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    /** The ground point under a map view pixel. */
    public LatLng fromScreenLocation(Point point) {
        return fromView(point.x, point.y);
    }

    private LatLng fromView(double x, double y) {
        double wx = targetX + x - width / 2.0;
        double wy = targetY + y - height / 2.0;
        double longitude = wx / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / worldSize))));
        return new LatLng(latitude, longitude);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * worldSize;
    }
}
