/*
 * Stand-in for play-services-maps' GoogleMap (the served play-services-maps draws and answers
 * getMapAsync only through the Google Play services app, which no machine here has). A map that draws
 * nothing but keeps what the app and android-maps-utils give it: its markers (in the order added;
 * clear() removes them all), its map type and its camera position.
 * moveCamera/animateCamera apply the CameraUpdate at once (there is no animation to watch): the
 * move-started listener hears the reason first, and the camera-idle listener is called from the main
 * looper once the moves made in a row are over (as a real map settles after drawing the frame).
 * getProjection snapshots the camera and the view size for Projection (visible region, pixel/ground).
 * The map's view (MapView) turns a drag into a camera move with REASON_GESTURE and a tap into a marker
 * click (the marker-click listener, and when it does not consume the click, the default: show the
 * marker's info window if it has a title and centre the camera on it) or a map click.
 * No info window is drawn, so the info-window listeners and adapter are accepted but never called,
 * and markers cannot be dragged.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    /** Half the width and the height, in dp, of the area above a marker's position that a tap hits. */
    private static final float MARKER_HALF_WIDTH_DP = 24f;
    private static final float MARKER_HEIGHT_DP = 48f;

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), 0f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean idlePending;

    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public final void clear() {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        markers.clear();
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void moveCamera(CameraUpdate update) {
        moveTo(update.applyTo(cameraPosition), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public final void animateCamera(CameraUpdate update) {
        moveTo(update.applyTo(cameraPosition), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * The duration is ignored: the camera jumps at once, and onFinish is posted to the main
     * looper. The library animates over durationMs and can call the callback's onCancel instead.
     */
    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveTo(update.applyTo(cameraPosition), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        if (callback != null) {
            mainHandler.post(callback::onFinish);
        }
    }

    public final Projection getProjection() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // Before the view is laid out, the map is taken to fill the screen.
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return new Projection(cameraPosition, width, height, metrics.density);
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        this.mapType = type;
    }

    /** The stand-in draws no my-location layer (the app shows the user with a marker of its own). */
    public final void setMyLocationEnabled(boolean enabled) {
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.cameraMoveStartedListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.cameraIdleListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public final void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    private void moveTo(CameraPosition next, int reason) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        cameraPosition = next;
        settle();
    }

    /** Calls the idle listener from the main looper, once for all moves made before it runs. */
    private void settle() {
        if (idlePending) {
            return;
        }
        idlePending = true;
        mainHandler.post(() -> {
            idlePending = false;
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    /** A drag on the map view moved the camera target; the first step of a drag starts the move. */
    void dragTo(LatLng target, boolean started) {
        if (started && cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
        cameraPosition = new CameraPosition(target, cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing);
    }

    void dragEnded() {
        settle();
    }

    /** A tap at view pixel (x, y): the topmost marker drawn there is clicked, else the map. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        float density = view.getResources().getDisplayMetrics().density;
        Marker hit = null;
        for (Marker marker : new ArrayList<>(markers)) {
            if (!marker.isVisible() || marker.getPosition() == null) {
                continue;
            }
            Point point = projection.toScreenLocation(marker.getPosition());
            // The hit box is a fixed 48 by 48 dp square above the position, not the size of the
            // marker's icon and anchor that the library tests against; for example, at density 2 a
            // tap hits within 48 px left or right and 96 px above.
            boolean under = Math.abs(x - point.x) <= MARKER_HALF_WIDTH_DP * density
                    && y <= point.y && y >= point.y - MARKER_HEIGHT_DP * density;
            // Later markers lie above earlier ones of the same z-index.
            if (under && (hit == null || marker.getZIndex() >= hit.getZIndex())) {
                hit = marker;
            }
        }
        if (hit != null) {
            boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(hit);
            if (!consumed) {
                if (hit.getTitle() != null && !hit.getTitle().isEmpty()) {
                    hit.showInfoWindow();
                }
                moveTo(new CameraPosition(hit.getPosition(), cameraPosition.zoom, cameraPosition.tilt,
                        cameraPosition.bearing), OnCameraMoveStartedListener.REASON_API_ANIMATION);
            }
            return;
        }
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Only onFinish: the stand-in's camera moves end at once and are never cancelled. */
    public interface CancelableCallback {
        void onFinish();
    }
}
