/*
 * Callback handed to the event repository when a new event is saved. Both outcomes end by hiding
 * the loader on the fragment's root view, so the form is either left behind or usable again.
 */
package unnamed;

import android.os.Bundle;

import com.landador.app.fragments.events.AddNewEventFragment;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.UtilsView;

import timber.log.Timber;

/**
 * Result of creating an event, handled like an update: analytics, then back. On error the form is
 * editable again so the user can retry.
 */
public class EventSaveListener implements DataObjectListener {

    /**
     * The form that sent the create request; its rootView, backListener and attached state are
     * read when the result arrives.
     */
    public final AddNewEventFragment fragment;

    public EventSaveListener(AddNewEventFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        Timber.d("Event is created");
        // The back listener is null once the fragment is detached.
        if (fragment.isAdded()) {
            // Analytics is logged only on success and only while attached, because getActivity()
            // supplies the context.
            FirebaseAppAnalytics.logEvent(fragment.getActivity(), "event_creation", new Bundle());
            UtilsView.disableLoader(fragment.rootView);
            fragment.backListener.onPress();
        }
    }

    @Override
    public void onError(String errorMessage) {
        Timber.e(errorMessage);
        // setFormEnabled is static on the fragment and takes it as argument; re-enabling the
        // fields lets the user edit and send again.
        AddNewEventFragment.setFormEnabled(fragment, true);
        UtilsView.disableLoader(fragment.rootView);
    }
}
