/*
 * Loads the next page of notification places once the list has settled at its bottom. It advances
 * the fragment's shared page counter and asks the fragment to fetch that page. Past the last page
 * reported by meta, it clamps the counter and hides the adapter's loading indicator.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.NotificationPlaceAdapter;
import com.landador.app.beans.APIResponseMeta;
import com.landador.app.fragments.notifications.NotificationPlaceFragment;

public class PagingScrollListener extends RecyclerView.OnScrollListener {

    public final NotificationPlaceFragment fragment;
    public final APIResponseMeta meta;

    public PagingScrollListener(NotificationPlaceFragment fragment, APIResponseMeta meta) {
        this.fragment = fragment;
        this.meta = meta;
    }

    @Override

    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        super.onScrollStateChanged(recyclerView, newState);

        // This acts only when the list can scroll no further down and is at rest. With null meta
        // the page count is unknown, so nothing happens.
        if (!recyclerView.canScrollVertically(1)
                && newState == RecyclerView.SCROLL_STATE_IDLE && meta != null) {

            final int max_page = meta.getPageCount();

            // The counter is incremented before the test: page 3 of 3 becomes 4, fails, and is
            // reset to 3.
            if (++fragment.page <= max_page) {

                fragment.getDataFromServer();

            } else {
                fragment.page = max_page;
                if (fragment.adapter == null)
                    fragment.adapter = new NotificationPlaceAdapter((MainActivity) fragment.getActivity(), fragment.notifPlaces);
                fragment.adapter.hideProgressBar(true);
            }
        }
    }
}
