/*
 * Stand-in for play-services-maps' MapView (maps API replaced, see GoogleMap). A plain FrameLayout that
 * owns one stand-in GoogleMap: getMapAsync hands that map to the callback from the main looper. The
 * map's visible region follows this view's size. A drag pans the camera (move-started with
 * REASON_GESTURE, idle when the finger lifts); a tap goes to GoogleMap (marker or map click).
 * Of the lifecycle calls the app forwards, onCreate, onResume, onPause and onDestroy, none has work
 * to do: no renderer is loaded and nothing is saved (the app saves and restores the camera itself).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private GoogleMap map;
    private final int touchSlop;
    private float downX;
    private float downY;
    private Projection downProjection;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * There is no main-thread check here; the library's getMapAsync throws IllegalStateException
     * when it is called off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downProjection = map.getProjection();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                boolean started = false;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    started = true;
                }
                if (dragging) {
                    // The ground point that was under the view centre at the touch-down follows the finger.
                    Point centre = new Point(Math.round(downProjection.width / 2f - dx),
                            Math.round(downProjection.height / 2f - dy));
                    map.dragTo(downProjection.fromScreenLocation(centre), started);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.dragEnded();
                } else {
                    map.tap(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    map.dragEnded();
                }
                return true;
            // Second-finger events end up here and are swallowed, so the pinch zoom and rotation
            // that the library's map supports do nothing.
            default:
                return true;
        }
    }
}
