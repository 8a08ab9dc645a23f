/*
 * One listener class for two event-detail requests. The constructor used decides which fields are
 * set, and onResponse picks its branch by whether activity is non-null. Both branches first take
 * the Event out of the EventDetail response. Errors are only logged, so after a failed request no
 * screen opens and the form is not filled.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Event;
import com.landador.app.beans.EventDetail;
import com.landador.app.enums.PlaceMode;
import com.landador.app.fragments.events.AddNewEventFragment;
import com.landador.app.fragments.events.EventDetailFragment;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.UtilsDate;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import timber.log.Timber;

/**
 * Receives an event detail for one of two callers. From MainActivity (event deep link or
 * notification) it opens the event screen with the given arguments; from AddNewEventFragment in
 * edit mode it fills the form with the event.
 */
public class EventDetailListener implements DataObjectListener {

    /**
     * Exactly one side is set: activity and bundle for the navigation branch, or fragment for the
     * form branch.
     */
    public final MainActivity activity;
    public final Bundle bundle;
    public final AddNewEventFragment fragment;

    public EventDetailListener(MainActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
        this.fragment = null;
    }

    public EventDetailListener(AddNewEventFragment fragment) {
        this.activity = null;
        this.bundle = null;
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        Event event = ((EventDetail) objectToInflate).getEvent();
        if (activity != null) {
            openEventDetail(event);
        } else {
            fillForm(event);
        }
    }

    /**
     * The event screen also gets the private flag and, when the event has a place, whether that
     * place is the user's own, so it picks the matching layout.
     */
    public final void openEventDetail(Event event) {
        // This writes into the caller's own bundle, which then becomes the detail fragment's
        // arguments.
        bundle.putBoolean("isPrivate", event.getPrivate());
        // Without a place or an owner, no eventPlaceType is stored, and the bundle gains only the
        // private flag.
        if (event.getPlace() != null && event.getPlace().getOwner() != null) {
            // Compared case-insensitively: owner "AB12" and myId "ab12" give OWNED, and a null
            // myId never matches, giving FOLLOWED.
            if (event.getPlace().getOwner().equalsIgnoreCase(activity.myId)) {
                bundle.putSerializable("eventPlaceType", PlaceMode.OWNED);
            } else {
                bundle.putSerializable("eventPlaceType", PlaceMode.FOLLOWED);
            }
        }
        Fragment eventDetailFragment = new EventDetailFragment();
        eventDetailFragment.setArguments(bundle);
        ((Application) activity.getApplication()).setRightFragment(activity, eventDetailFragment, R.id.fragment_container);
    }

    /**
     * The dates are taken over as the form's start and end, so an unchanged event can be saved
     * again. The public switch is checked for a private event, the value the serializer sends back.
     */
    public final void fillForm(Event event) {
        fragment.event = event;
        fragment.NameEdit.setText(event.getName());
        fragment.aboutEdit.setText(event.getAbout());
        // Both dates must be present; if either is missing, dateStart, dateEnd and both date
        // fields keep whatever they held before.
        if (event.getStartDate() != null && event.getEndDate() != null) {
            fragment.dateStart = UtilsDate.parseISO8601UTC(event.getStartDate());
            fragment.dateEnd = UtilsDate.parseISO8601UTC(event.getEndDate());
            // Each field shows the date and the time of the same ISO string, joined by one space.
            fragment.startDate.setText(UtilsDate.formateDate(event.getStartDate()) + " " + UtilsDate.formateTime(event.getStartDate()));
            fragment.endDate.setText(UtilsDate.formateDate(event.getEndDate()) + " " + UtilsDate.formateTime(event.getEndDate()));
        }
        fragment.publicSwitch.setChecked(event.getPrivate());

        // The camera placeholder is hidden; EventImageListener hides the progress bar and shows
        // the title block if the picture cannot be loaded.
        fragment.imageIcon.setVisibility(View.GONE);
        // A null URL still reaches Glide, which reports it to EventImageListener as a failed load.
        GlideApp.with(fragment.getActivity()).load(event.getImage().getUrl())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .listener(new EventImageListener(fragment, event, event.getImage()))
                .into(fragment.imageHolder);
    }

    @Override
    public void onError(String errorMessage) {
        // Only logged: no screen opens and the form stays as it was.
        Timber.e(errorMessage);
    }
}
