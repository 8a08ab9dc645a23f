/*
 * Handles the server's answer to an unfollow request by updating the place detail fragment's
 * follow state and the label of its button.
 */
package unnamed;

import com.landador.app.R;
import com.landador.app.fragments.places.PlaceDetailFragment;
import com.landador.app.requests.DataObjectListener;

import timber.log.Timber;

/**
 * Result of unfollowing a place: the place is marked as not followed and the button offers to
 * follow again.
 */
public class UnfollowCallback implements DataObjectListener {

    public final PlaceDetailFragment fragment;

    public UnfollowCallback(PlaceDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        // The success payload is cast to String only so it can be logged.
        Timber.d((String) objectToInflate);
        // Clearing the flag means the next tap on the button follows the place instead of
        // unfollowing it.
        fragment.following = false;
        fragment.followText.setText(R.string.place_follow);
    }

    @Override
    public void onError(String errorMessage) {
        // The button keeps its label, so the user can try again.
        Timber.e(errorMessage);
    }
}
