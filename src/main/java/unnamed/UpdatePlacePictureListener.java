/*
 * Handles the result of saving an edited place from the add-place form. On both paths the loader
 * is hidden. Success then goes back through the fragment's back-press listener, and failure first
 * re-enables the form's inputs.
 */
package unnamed;

import com.landador.app.fragments.places.AddNewPlaceFragment;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.UtilsView;

import timber.log.Timber;

/**
 * Result of updating a place: goes back to the screen the edit was opened from. On error the form
 * is editable again so the user can retry.
 */
public class UpdatePlacePictureListener implements DataObjectListener {

    public final AddNewPlaceFragment fragment;

    public UpdatePlacePictureListener(AddNewPlaceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        // The loader is hidden before any navigation, so it never stays over the previous screen.
        UtilsView.disableLoader(fragment.rootView);
        // The back listener is null once the fragment is detached.
        if (fragment.isAdded()) {
            // The fragment's back-press listener returns to the screen the edit was opened from.
            fragment.backpressListener.onPress();
        }
    }

    @Override
    public void onError(String errorMessage) {
        Timber.e(errorMessage);
        // The inputs were disabled while saving; they are re-enabled here so the user can edit and
        // send again.
        AddNewPlaceFragment.setInputsEnabled(fragment, true);
        UtilsView.disableLoader(fragment.rootView);
    }
}
