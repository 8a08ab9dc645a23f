/*
 * Stand-in for overscroll-decor (me.everything, not served). Instead of the library's own bounce
 * effect, it turns on the platform's over-scroll (edge glow) for the view.
 */
package me.everything.android.ui.overscroll;

import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

public class OverScrollDecoratorHelper {

    public static void setUpOverScroll(ListView listView) {
        listView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    public static void setUpOverScroll(ViewPager viewPager) {
        viewPager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }
}
