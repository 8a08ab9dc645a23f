/*
 * Adds and removes a numeric badge on one item of a BottomNavigationView. The badge is a layout
 * inflated and added into that item's own FrameLayout.
 */
package com.landador.app.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.landador.app.R;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomMenuHelper {

    public static void showBadge(Context context, BottomNavigationView bottomNavigationView, @IdRes int itemId, int value) {
        // Removing first keeps at most one badge on the item when showBadge is called again with a
        // new value.
        removeBadge(bottomNavigationView, itemId);
        // itemId must be the id of an item in this view, or findViewById gives null and addView
        // throws.
        FrameLayout itemView = (BottomNavigationItemView) bottomNavigationView.findViewById(itemId);
        // Inflating with the navigation view as parent but not attached gives the badge its layout
        // params; the badge is then added to the item instead.
        View badge = LayoutInflater.from(context).inflate(R.layout.layout_news_badge, bottomNavigationView, false);
        TextView text = badge.findViewById(R.id.badge_text_view);
        text.setText(String.valueOf(value));
        itemView.addView(badge);
    }

    public static void removeBadge(BottomNavigationView bottomNavigationView, @IdRes int itemId) {
        FrameLayout itemView = (BottomNavigationItemView) bottomNavigationView.findViewById(itemId);
        // A third child is taken to be the badge that showBadge appended last; with any other
        // count nothing is removed.
        if (itemView.getChildCount() == 3)
            itemView.removeViewAt(2);
    }
}
