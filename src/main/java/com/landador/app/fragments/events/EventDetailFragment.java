/*
 * Shows one event's detail. onCreateView inflates a list with a header, reads the event id,
 * status, modes and private flag from the arguments, chooses from those modes which header
 * sections show, wires the click handlers and requests the event detail. DetailListener then fills
 * the header through this fragment's public fields. The menu, participation dialog and header
 * buttons either open other fragments through the Application's setRightFragment or send update,
 * delete and participate requests through the repository. Swipe-to-refresh repeats the same detail
 * request, and the host activity must implement both OnFragmentOpenedInterface and OnBackpressed.
 */
package com.landador.app.fragments.events;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.beans.Event;
import com.landador.app.beans.PlaceDetail;
import com.landador.app.enums.EventMode;
import com.landador.app.enums.PlaceMode;
import com.landador.app.enums.PostMode;
import com.landador.app.fragments.places.PlaceDetailFragment;
import com.landador.app.fragments.posts.AddNewPostFragment;
import com.landador.app.fragments.posts.PostsFragment;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.interfaces.OnFragmentOpenedInterface;
import com.landador.app.repositories.events.EventsRepository;
import com.landador.app.repositories.places.PlaceRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.ReportPopUp;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import unnamed.StringHelpers;

public class EventDetailFragment extends Fragment {

    /**
     * Public so DetailListener can fill them. contentView is the root, headerView the list header,
     * and seeAllFooter the footer added only when more posts exist.
     */
    public View contentView, headerView, seeAllFooter;
    public String eventId;
    /**
     * Initial participation state from the arguments, read by DetailListener for the label.
     * participate() changes the label but not this field, so a refresh shows the argument value
     * again.
     */
    public String status ;
    public ListView listView;
    public OnFragmentOpenedInterface fragmentOpenedListener;
    public SwipeRefreshLayout swipeRefreshLayout;
    public PopupMenu popupMenu;
    public EventsRepository eventsRepository;
    public PlaceMode placeMode;
    public ReportPopUp reportPopUp;
    public OnBackpressed backPressListener;
    public EventMode eventMode;
    /**
     * Null until the first detail response arrives, which is why the menu, dialog title and report
     * action check it.
     */
    public Event event;
    public ProgressBar progressBar;
    /**
     * From the arguments; it decides whether the guests button and the participation section show.
     */
    public boolean privateEvent = false;



    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException when the host activity lacks either interface.
        fragmentOpenedListener = (OnFragmentOpenedInterface) context;
        backPressListener = (OnBackpressed) context;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment, before onCreateView sends the first request with it.
        eventsRepository = new EventsRepository(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.event_place_detail, container, false);
        LayoutInflater headerInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it is attached as a list header, not as a child of the
        // container.
        headerView = headerInflater.inflate(R.layout.header_event_place_detail, null,false);
        progressBar = headerView.findViewById(R.id.progress_bar);
        reportPopUp = new ReportPopUp();
        listView = contentView.findViewById(R.id.list_view);
        // The header goes in here, before DetailListener sets the adapter on this list.
        listView.addHeaderView(headerView);

        // Without arguments eventId stays null and neither mode is set, so both branches below are
        // skipped and the header sections keep their layout visibility.
        Bundle bundle = getArguments();
        if(bundle != null){
            eventId = bundle.getString("id_event");
            status = bundle.getString("status");
            eventMode = (EventMode) bundle.getSerializable("eventType");
            placeMode = (PlaceMode) bundle.getSerializable("eventPlaceType");
            privateEvent = bundle.getBoolean("isPrivate");
            Timber.d("eventType : %s", eventMode);
            Timber.d("idEvent : %s", eventId);
            Timber.d("isPrivate : %s", privateEvent);
            Timber.d("eventPlaceType : %s", placeMode);
        }

        // Place mode takes precedence over event mode. OWNED shows the posts section and hides
        // participation, FOLLOWED does the reverse, and any other value leaves both as in the
        // layout. Only this branch logs the scene view to analytics.
        if(placeMode != null) {
            if(placeMode.equals(PlaceMode.OWNED)) {
                headerView.findViewById(R.id.container_participate_event).setVisibility(View.GONE);
                headerView.findViewById(R.id.container_posts_event).setVisibility(View.VISIBLE);
            } else if (placeMode.equals(PlaceMode.FOLLOWED)) {
                headerView.findViewById(R.id.container_participate_event).setVisibility(View.VISIBLE);
                headerView.findViewById(R.id.container_posts_event).setVisibility(View.GONE);
            }

            final Bundle bundleGA = BundleParameters.getSceneName("place_event_detail");
            FirebaseAppAnalytics.logEvent(getActivity(),"scene_view",bundleGA);

            if(privateEvent){
                headerView.findViewById(R.id.open_guests).setVisibility(View.VISIBLE);
            } else {
                headerView.findViewById(R.id.open_guests).setVisibility(View.GONE);
            }
        } else if(eventMode != null){
            headerView.findViewById(R.id.container_posts_event).setVisibility(View.VISIBLE);
            if(privateEvent){
                headerView.findViewById(R.id.open_guests).setVisibility(View.VISIBLE);
                headerView.findViewById(R.id.container_participate_event).setVisibility(View.GONE);
            } else {
                headerView.findViewById(R.id.container_participate_event).setVisibility(View.VISIBLE);
                headerView.findViewById(R.id.open_guests).setVisibility(View.GONE);
            }
        }


        fragmentOpenedListener.onShow();
        LayoutInflater footerInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the list only for its layout parameters; DetailListener attaches it
        // when the event has more posts than were returned.
        seeAllFooter = footerInflater.inflate(R.layout.post_see_all, listView, false);

        ImageView optionImage = contentView.findViewById(R.id.header_right_icon);
        ImageView closeImage = contentView.findViewById(R.id.header_left_icon);
        GlideApp.with(getActivity()).load(R.drawable.menu2).into(optionImage);
        GlideApp.with(getActivity()).load(R.drawable.chevron_left).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(closeImage);

        contentView.findViewById(R.id.header_left_layout).setOnClickListener(v -> {
            // The isAdded check keeps a late tap from reaching the host after detach, when
            // backPressListener has been cleared.
            if(isAdded()) backPressListener.onPress();
        });

        contentView.findViewById(R.id.header_right_layout).setOnClickListener(view -> {
            // The owner menu offers update and delete, and every other case gets the report menu.
            // In event mode ownership is decided from the loaded event's creator, so no menu opens
            // before the event is loaded, nor without either mode.
            if(placeMode != null) {
                if(placeMode.equals(PlaceMode.OWNED)) {
                    popupMenu = UtilsView.showMenu(view, getActivity(), R.menu.menu_event_detail);
                } else if (placeMode.equals(PlaceMode.FOLLOWED)) {
                    popupMenu = UtilsView.showMenu(view, getActivity(), R.menu.menu_report);
                }
            } else if(eventMode != null && event != null){
                if (Utils.isOwner(event.getCreator(), getActivity())){
                    popupMenu = UtilsView.showMenu(view, getActivity(), R.menu.menu_event_detail);
                } else {
                    popupMenu = UtilsView.showMenu(view, getActivity(), R.menu.menu_report);
                }
            }
            // popupMenu is a field, so when no branch above ran it still holds the menu from an
            // earlier tap, and the listener is set on that one again.
            if (popupMenu != null) popupMenu.setOnMenuItemClickListener(this::handleMenuItem);
        });

        // Both answers send a request: yes marks the user as going and no as not going. The dialog
        // cannot be cancelled, so one of them always runs. The label is cleared and the progress
        // bar shown until participate() gets a response. Before the event is loaded the dialog
        // has no title.
        headerView.findViewById(R.id.container_participate_event).setOnClickListener(v -> {

            String message = getString(R.string.participate_to_event);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(event != null ? event.getName() : null)
                    .setMessage(message + "")
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (dialog, id) -> {
                        progressBar.setVisibility(View.VISIBLE);
                        ((TextView)headerView.findViewById(R.id.participate_event)).setText("");
                        participate(true);
                    })
                    .setNegativeButton(R.string.no, (dialog, id) -> {
                        progressBar.setVisibility(View.VISIBLE);
                        ((TextView)headerView.findViewById(R.id.participate_event)).setText("");
                        participate(false);
                    }).show();
        });

        headerView.findViewById(R.id.open_guests).setOnClickListener(v -> {
            if(privateEvent) {
                Fragment fragment = new ListGuestsFragment();
                // The guests screen, like the post editor below, gets this fragment's own
                // arguments, so it sees the same id_event, status and modes.
                fragment.setArguments(this.getArguments());
                ((Application)getActivity().getApplication()).setRightFragment(getActivity(),fragment,R.id.fragment_container);
            }
        });

        headerView.findViewById(R.id.create_post_my_event_detail).setOnClickListener(view -> {
            Fragment fragment = new AddNewPostFragment();
            fragment.setArguments(this.getArguments());
            ((Application)getActivity().getApplication()).setRightFragment(getActivity(),fragment,R.id.fragment_container);
        });

        seeAllFooter.setOnClickListener(view -> {
            // The posts screen gets a fresh bundle with only the event id and the EVENT post mode.
            Bundle postsArgs = new Bundle();
            postsArgs.putString("id_event", eventId);
            postsArgs.putSerializable("typePost", PostMode.EVENT);
            Fragment fragment = new PostsFragment();
            fragment.setArguments(postsArgs);
            ((Application)getActivity().getApplication()).setRightFragment(getActivity(),fragment,R.id.fragment_container);
        });

        swipeRefreshLayout = contentView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setColorSchemeResources(R.color.Yellow, R.color.android_green, R.color.honeycombish_blue, R.color.RedLight);
        // A pull repeats the initial detail request; DetailListener stops the spinner on both
        // success and error.
        swipeRefreshLayout.setOnRefreshListener(this::getDataFromServer);

        // Sent each time the view is created, so coming back to this fragment's view reloads the
        // event.
        eventsRepository.detail(eventId, new DetailListener(this));

        return contentView;
    }

    /**
     * Returns true for update and delete and false for all other items; cancel and report dismiss
     * the menu themselves.
     */
    public boolean handleMenuItem(MenuItem menuItem) {

        switch (menuItem.getItemId()){
            case R.id.update:
                Fragment fragment = new AddNewEventFragment();
                fragment.setArguments(this.getArguments());
                ((Application)getActivity().getApplication()).setRightFragment(getActivity(),fragment,R.id.fragment_container);
                return true;
            case R.id.delete: {
                // Ask for confirmation before deleting the event
                String deletedEventId = eventId;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.delete_post);
                builder.setMessage(R.string.delete_post_question);
                builder.setCancelable(false)
                        .setPositiveButton(R.string.yes, (dialog, which) -> deleteEvent(deletedEventId))
                        .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel());
                builder.show();
                return true;
            }
            case R.id.cancel:
                // popupMenu is set here, since this handler is only attached to it.
                popupMenu.dismiss();
                break;
            case R.id.report:
                // The report is tied to the event's place id, "" while the event is not loaded or
                // has no place.
                reportPopUp.showPopupWindow(headerView, eventId, this.event != null && this.event.getPlace() != null ? this.event.getPlace().getId() : "", "event", getActivity());
                // Dismissed after the report window opens.
                popupMenu.dismiss();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * On success the response is logged, the deletion is logged to analytics and the host goes
     * back one screen, but only while the fragment is still added. An error is only logged and the
     * screen stays.
     */
    public final void deleteEvent(String eventId) {

        eventsRepository.delete(eventId, new DataObjectListener() {
            @Override
            public void onError(String error) {
                Timber.e(error);
            }

            @Override
            public void onResponse(Object object) {
                // The cast expects the repository to deliver a String.
                Timber.d((String) object);
                if(isAdded()) {
                    FirebaseAppAnalytics.logEvent(getActivity(),"event_deletion",new Bundle());
                    backPressListener.onPress();
                }
            }
        });
    }

    /**
     * Loads the place first to pick the mode of the next screen: a place the user follows opens as
     * FOLLOWED, and any other opens as OWNED. A null response opens nothing, and an error is only
     * logged.
     */
    public final void openPlaceDetail(final String idPlace){
        new PlaceRepository(getActivity()).detail(idPlace,new DataObjectListener() {
            @Override
            public void onError(String error) {
                Timber.e(error);
            }
            @Override
            public void onResponse(Object object) {
                PlaceDetail placeDetail = (PlaceDetail) object;
                if(placeDetail != null) {
                    boolean placeFollowed = placeDetail.getPlace().getFollowing();
                    Bundle bundle = new Bundle();
                    bundle.putString("id_place", idPlace);
                    Fragment fragment = new PlaceDetailFragment();
                    if (placeFollowed) {
                        bundle.putSerializable("placeType", PlaceMode.FOLLOWED);
                    } else {
                        bundle.putSerializable("placeType", PlaceMode.OWNED);
                    }
                    fragment.setArguments(bundle);
                    ((Application) getActivity().getApplication()).setRightFragment(getActivity(), fragment, R.id.fragment_container);
                }
            }
        });
    }

    /**
     * An event without a place ignores the tap.
     */
    public void onPlaceClick(Event event, View view) {
        if (event.getPlace() != null){
            openPlaceDetail(event.getPlace().getId());
        }
    }

    /**
     * Sends {"isGoing": true} or {"isGoing": false} for this event. On success the label changes
     * to match, while the fragment is still added. On error the message is only logged, so the
     * progress bar and the label cleared by the dialog stay as they were.
     */
    public final void participate(final Boolean status){

        JSONObject body = new JSONObject();
        try {
            body.put("isGoing", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        eventsRepository.participate(eventId, body, new DataObjectListener() {

            @Override
            public void onError(String error) {
                Timber.e(error);
            }

            @Override
            public void onResponse(Object object) {
                Timber.d((String) object);
                if(isAdded()) {
                    if (status) {
                        ((TextView) headerView.findViewById(R.id.participate_event)).setText(StringHelpers.builderOf("").append(getString(R.string.event_going)).toString());
                    } else {
                        ((TextView) headerView.findViewById(R.id.participate_event)).setText(StringHelpers.builderOf("").append(getString(R.string.event_not_going)).toString());
                    }
                }
                // Hidden outside the isAdded check, so it also runs after detach.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The same request as in onCreateView, triggered by the swipe-refresh listener.
     */
    public final void getDataFromServer() {
        eventsRepository.detail(eventId, new DetailListener(this));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the back-button and delete handlers check isAdded before using it.
        backPressListener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Gives UtilsView the finished root view once creation is complete.
        UtilsView.setupUI(view, getActivity());
    }
}
