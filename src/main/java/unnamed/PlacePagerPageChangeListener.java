/*
 * Page listener set on the map's card pager. Only selection matters; the scroll callbacks are left
 * empty.
 */
package unnamed;

import androidx.viewpager.widget.ViewPager;

import com.landador.app.beans.Place;
import com.landador.app.fragments.places.MapPlacesFragment;

import java.util.List;

/**
 * Map card pager: the place of the selected card gets the highlighted marker.
 */
public class PlacePagerPageChangeListener implements ViewPager.OnPageChangeListener {

    public final MapPlacesFragment fragment;
    /**
     * The list object given at construction is passed on at every selection.
     */
    public final List<Place> places;

    public PlacePagerPageChangeListener(MapPlacesFragment fragment, List<Place> places) {
        this.fragment = fragment;
        this.places = places;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // showPlaceMarkers is static and gets the fragment, the list and the index of the selected
        // page.
        MapPlacesFragment.showPlaceMarkers(fragment, places, position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
