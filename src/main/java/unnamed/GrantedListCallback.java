/*
 * Paged callback of WifiListFragment for the list of users granted Wi-Fi access. The fragment's
 * page field picks the branch: below 2 the list is replaced and the adapter, pagination and scroll
 * restore are set up; otherwise new objects are appended to the list the adapter already holds. It
 * shares users, wifiAllowedAdapter, listView and loadMoreView with the fragment, so a first page
 * must have arrived before any later page. Errors go to the fragment's resetListViews.
 */
package unnamed;

import android.view.View;

import com.landador.app.R;
import com.landador.app.adapters.WifiAllowedAdapter;
import com.landador.app.beans.APIResponseMeta;
import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.ListState;
import com.landador.app.fragments.wifi.WifiListFragment;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.pagination.Pagination;

/**
 * Fills the "approved" tab with the users granted access to the place's Wi-Fi. The first page
 * builds the adapter and pagination and restores the saved scroll position; later pages are
 * appended.
 */
public class GrantedListCallback implements DataObjectListener {

    public final WifiListFragment fragment;

    public GrantedListCallback(WifiListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        APIResponsePage page = (APIResponsePage) objectToInflate;
        APIResponseMeta meta = page.getMeta();
        // The empty state and spinner are hidden on every response; the empty state comes back
        // below only when the first page has no users.
        fragment.rootView.findViewById(R.id.empty_data).setVisibility(View.GONE);
        fragment.progressBar.setVisibility(View.GONE);

        // Page 0 or 1 is a fresh load that replaces the list; page 2 and up are load-more
        // requests.
        if (fragment.page < 2) {
            fragment.users = page.getObjects();
            if (fragment.users.isEmpty()) {
                // handleEmptyData needs the fragment's resources and strings, which are read only
                // while it is attached.
                if (fragment.isAdded()) {
                    UtilsView.handleEmptyData(fragment.rootView,
                            fragment.getResources().getDrawable(R.drawable.no_friends),
                            fragment.getString(R.string.empty_state_wifi_approved_title),
                            "", "", true, false);
                }
                fragment.listView.setVisibility(View.GONE);
                // Removing the footer keeps an empty list from offering to load more.
                fragment.listView.removeFooterView(fragment.loadMoreView);
            } else {
                fragment.listView.setVisibility(View.VISIBLE);
                // The adapter gets the fragment's users list itself, so a later addAll followed by
                // notifyDataSetChanged shows new rows without a new adapter.
                fragment.wifiAllowedAdapter = new WifiAllowedAdapter(fragment, fragment.users);
                fragment.listView.setAdapter(fragment.wifiAllowedAdapter);
                fragment.loadMoreView.setVisibility(View.GONE);
            }

            // Pagination is rebuilt on every first page from the current page and the response
            // meta; it reports the page to load through fragment::setPage.
            new Pagination(fragment.listView.getId(), fragment.loadMoreView.getId(), fragment.page,
                    fragment.getActivity(), meta, fragment::setPage).apply();

            // A position saved under listStateKey is reapplied after the adapter is set; with none
            // saved, the list stays at the top.
            ListState listState = fragment.savedState.getListViewPosition(fragment.listStateKey);
            if (listState != null) {
                fragment.listView.setSelectionFromTop(listState.getIndex(), listState.getTop());
            }
        } else {
            // Pages past the page count add nothing and only hide the footer.
            if (fragment.page <= meta.getPageCount()) {
                // Example: with a page count of 3, page 3 is appended and page 4 only hides the
                // footer.
                fragment.users.addAll(page.getObjects());
                fragment.wifiAllowedAdapter.notifyDataSetChanged();
            } else {
                fragment.loadMoreView.setVisibility(View.GONE);
            }
        }
        // The pull-to-refresh indicator stops after either branch.
        fragment.swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onError(String errorMessage) {
        WifiListFragment.resetListViews(fragment);
    }
}
