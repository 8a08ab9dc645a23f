/*
 * The clustering library calls onBeforeClusterItemRendered before adding each single place's
 * marker. This renderer replaces the default pin with a bitmap that drawBadge paints from scratch
 * for that item. The selected flag is fixed at construction, so the other style needs another
 * renderer instance.
 */
package com.landador.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.landador.app.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws each place on the map as a round badge holding its category icon (ClusterMarker.iconPicture).
 * A renderer built with selected = true draws the place picked in the pager or on the map: a larger
 * badge filled with the primary colour, a white icon, and a z-index that keeps it above the other
 * markers. The other places get a white badge with a primary-colour ring and icon. Groups of places
 * keep the library's cluster bubble with their count.
 */
public class MyClusterManagerRenderer extends DefaultClusterRenderer<ClusterMarker> {

    private final Context context;
    private final boolean selected;

    public MyClusterManagerRenderer(Context context, GoogleMap googleMap, ClusterManager<ClusterMarker> clusterManager, boolean selected) {
        super(context, googleMap, clusterManager);
        this.context = context;
        this.selected = selected;
    }

    @Override
    protected void onBeforeClusterItemRendered(@NonNull ClusterMarker item, @NonNull MarkerOptions markerOptions) {
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawBadge(item.getIconPicture())));
        if (selected) {
            // Markers default to z-index 0, so a value of 1 draws the selected place over any
            // markers it overlaps.
            markerOptions.zIndex(1f);
        }
    }

    private Bitmap drawBadge(Drawable icon) {
        int primary = ContextCompat.getColor(context, R.color.colorPrimary);
        int white = ContextCompat.getColor(context, R.color.white);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp scaled to pixels: at density 2.0 a selected badge is 96 px square and an
        // unselected one 72 px.
        int size = Math.round((selected ? 48 : 36) * density);
        float ring = 2 * density;
        // The icon takes the middle half of the badge: with size 72, padding is 18 and the icon
        // spans 18 to 54.
        int padding = size / 4;

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f;
        paint.setColor(primary);
        // The outer circle is primary. The inner circle drawn over it leaves a ring of width ring,
        // which frames a white fill on unselected badges and vanishes on selected ones, whose two
        // circles share the colour.
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setColor(selected ? primary : white);
        canvas.drawCircle(radius, radius, radius - ring, paint);

        // Each ClusterMarker gets its own drawable from Utils.getImageOfCategory; mutate() keeps the
        // tint off the drawables other views share.
        Drawable drawable = icon.mutate();
        // SRC_IN keeps the icon's shape (its alpha) but replaces all its colours with the single
        // tint.
        drawable.setColorFilter(selected ? white : primary, PorterDuff.Mode.SRC_IN);
        drawable.setBounds(padding, padding, size - padding, size - padding);
        drawable.draw(canvas);
        return bitmap;
    }
}
