/*
 * Chains two requests for the guest picker. The response to the invited-ids request starts the
 * invitable-users request for the fragment's current page. GuestsListResponseListener then
 * receives those users together with the ids.
 */
package unnamed;

import android.view.View;

import com.landador.app.beans.APIResponsePage;
import com.landador.app.fragments.events.GuestsToInviteFragment;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.UtilsView;

import java.util.List;

import timber.log.Timber;

/**
 * Edit mode of the guest picker: with the ids of the users already invited, the invitable users
 * are loaded like in create mode, and those ids come pre-checked.
 */
public class CheckedGuestsResponseListener implements DataObjectListener {

    public final GuestsToInviteFragment fragment;

    public CheckedGuestsResponseListener(GuestsToInviteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        // A raw List taken from the page's objects; it reaches GuestsListResponseListener
        // unchanged.
        List invitedIds = ((APIResponsePage) objectToInflate).getObjects();
        fragment.eventsRepository.guestsToInvite(fragment.page, new GuestsListResponseListener(fragment, invitedIds));
    }

    @Override
    public void onError(String errorMessage) {
        // Same error state as a failed guest list.
        UtilsView.handleStandardMessage(fragment.rootView, fragment.getActivity(), true);
        Timber.e(errorMessage);
        // The refresh spinner, list, progress bar and list footer are all cleared, so no loading
        // state remains after the failure.
        fragment.swipeRefreshLayout.setRefreshing(false);
        fragment.listView.setVisibility(View.GONE);
        fragment.progressBar.setVisibility(View.GONE);
        fragment.listView.removeFooterView(fragment.footerView);
    }
}
