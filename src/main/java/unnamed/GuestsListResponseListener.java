/*
 * Handles a paged list of users for the guest-invitation screen and writes the results straight
 * into the owning fragment's fields and views. A first page (fragment.page below 2) replaces the
 * user list, builds a new adapter with the already-invited users and sets up pagination, whose
 * callback passes each requested page back through fragment.setPage. Later pages are appended to
 * the same list, and the existing adapter is notified. An error hides the list and shows a
 * standard message. Every path ends by stopping the swipe-refresh spinner.
 */
package unnamed;

import android.view.View;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.UsersAdapter;
import com.landador.app.beans.APIResponseMeta;
import com.landador.app.beans.APIResponsePage;
import com.landador.app.fragments.events.GuestsToInviteFragment;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.pagination.Pagination;

import java.util.List;

import timber.log.Timber;

public class GuestsListResponseListener implements DataObjectListener {

    /**
     * The fragment whose rootView, listView, footerView, progressBar, page, users and adapter are
     * read and changed without null checks, so its views must exist before a response arrives.
     */
    public final GuestsToInviteFragment fragment;
    /**
     * Passed unchanged to each UsersAdapter built for a first page.
     */
    public final List invitedUsers;

    public GuestsListResponseListener(GuestsToInviteFragment fragment, List invitedUsers) {
        this.fragment = fragment;
        this.invitedUsers = invitedUsers;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        // The cast assumes the request returns a paged response; any other object throws
        // ClassCastException.
        APIResponsePage page = (APIResponsePage) objectToInflate;

        // Cleared on every response; the empty-data branch below may show it again.
        fragment.rootView.findViewById(R.id.empty_data).setVisibility(View.GONE);
        // Page 0 or 1 is a fresh load, such as the first load or a refresh, so the list is
        // replaced rather than appended.
        if (fragment.page < 2) {
            //Retrieve the data
            fragment.users = page.getObjects();
            APIResponseMeta meta = page.getMeta();
            // With no users, the footer is removed from the list entirely rather than just hidden.
            if(fragment.users.isEmpty()){
                //If there is no data
                if(fragment.isAdded()) {
                    // Only runs while the fragment is attached, because getResources and getString
                    // need a host.
                    UtilsView.handleEmptyData(fragment.rootView,
                            fragment.getResources().getDrawable(R.drawable.broken_egg),
                            fragment.getString(R.string.no_event),
                            fragment.getString(R.string.empty_state_friends),
                            "",
                            true, false);
                }
                fragment.listView.setVisibility(View.GONE);
                fragment.progressBar.setVisibility(View.GONE);
                fragment.listView.removeFooterView(fragment.footerView);
            }
            else{
                //Inflate the List
                fragment.progressBar.setVisibility(View.GONE);
                fragment.listView.setVisibility(View.VISIBLE);

                // A new adapter is built on every first page, so a refresh discards the old one;
                // later pages use this instance through notifyDataSetChanged.
                fragment.adapter = new UsersAdapter((MainActivity)fragment.getActivity(), fragment.users,
                        fragment.selectAll,
                        fragment.deselectAll,
                        fragment.selectAllView,
                        fragment.deselectAllView,
                        invitedUsers);
                fragment.listView.setAdapter(fragment.adapter);

                fragment.listView.setVisibility(View.VISIBLE);
                //Hide the footer
                fragment.footerView.setVisibility(View.GONE);
            }

            //Apply the Pagination
            new Pagination(fragment.listView.getId(), fragment.footerView.getId(),
                    fragment.page, fragment.getActivity(), meta, (
                            pageRequest) -> fragment.setPage(pageRequest)).apply();

        }
        //If there are more data when you scroll down
        else{
            //Get the new elements
            List selected = page.getObjects();
            APIResponseMeta meta = page.getMeta();
            // For example, with a page count of 3, pages 2 and 3 are appended and page 4 only
            // hides the footer.
            if(fragment.page <= meta.getPageCount()) {
                // Appends to the list built from the first page instead of replacing it.
                fragment.users.addAll(selected);

                // After an append, this is empty only if the earlier list and this page were both
                // empty.
                if (fragment.users.isEmpty()) {
                    fragment.progressBar.setVisibility(View.GONE);
                    fragment.footerView.setVisibility(View.GONE);
                }
                //Refresh the adapter
                fragment.adapter.notifyDataSetChanged();
            }
            else{
                //If there are no more elements
                fragment.footerView.setVisibility(View.GONE);
            }
        }
        // Reached by both the first-page and later-page branches, so a pull-to-refresh spinner
        // stops in either case.
        fragment.swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onError(String errorMessage) {
        // The error path matches the empty state: a message is shown, the list and progress bar
        // are hidden and the footer is removed.
        UtilsView.handleStandardMessage(fragment.rootView, fragment.getActivity(), true);

        Timber.e(errorMessage);
        fragment.swipeRefreshLayout.setRefreshing(false);
        fragment.listView.setVisibility(View.GONE);
        fragment.progressBar.setVisibility(View.GONE);
        fragment.listView.removeFooterView(fragment.footerView);
    }
}
