/*
 * Callback for the create-post request. Both outcomes hide the loader on the fragment's root view;
 * success then leaves through backpressedListener, while an error re-enables the body field.
 */
package unnamed;

import com.landador.app.fragments.posts.AddNewPostFragment;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.UtilsView;

import timber.log.Timber;

/**
 * Result of publishing a post: back to the screen the post was written from. On error the text is
 * editable again so the user can retry.
 */
public class PostCreateListener implements DataObjectListener {

    public final AddNewPostFragment fragment;

    public PostCreateListener(AddNewPostFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        // The back listener is null once the fragment is detached.
        if (fragment.isAdded()) {
            UtilsView.disableLoader(fragment.rootView);
            fragment.backpressedListener.onPress();
        }
    }

    @Override
    public void onError(String errorMessage) {
        Timber.e(errorMessage);
        // The body field is turned back on so the same text can be edited and sent again.
        fragment.bodyText.setEnabled(true);
        UtilsView.disableLoader(fragment.rootView);
    }
}
