/*
 * Callback for the follow request of the place detail screen. Success sets the fragment's
 * following flag and changes the button label in the same call, so the two stay in step.
 */
package unnamed;

import com.landador.app.R;
import com.landador.app.fragments.places.PlaceDetailFragment;
import com.landador.app.requests.DataObjectListener;

import timber.log.Timber;

/**
 * Result of following a place: the place is marked as followed and the button offers to unfollow.
 */
public class FollowCallback implements DataObjectListener {

    public final PlaceDetailFragment fragment;

    public FollowCallback(PlaceDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        // The response must be a String, or the cast throws; it is only logged.
        Timber.d((String) objectToInflate);
        fragment.following = true;
        fragment.followText.setText(R.string.place_unfollow);
    }

    @Override
    public void onError(String errorMessage) {
        // The button keeps its label, so the user can try again.
        Timber.e(errorMessage);
    }
}
