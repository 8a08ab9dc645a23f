/*
 * Shows a dialog listing users to pick as event guests and hands the picked ids and names back to
 * the fragment that opened it. Arguments read in onCreateView choose the source: in edit mode the
 * repository's checkedGuests call for the event, otherwise guestsToInvite. Either way the reply
 * goes to a listener built around this fragment, and the page field, set through setPage, chooses
 * which page is requested. The select-all and deselect-all links rebuild the UsersAdapter with
 * their flags. The confirm icon reads the checked values out of the current adapter, delivers them
 * through onActivityResult and dismisses the dialog.
 */
package com.landador.app.fragments.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.UsersAdapter;
import com.landador.app.beans.User;
import com.landador.app.repositories.events.EventsRepository;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.CheckedGuestsResponseListener;
import unnamed.GuestsListResponseListener;

public class GuestsToInviteFragment extends DialogFragment {

    public View rootView;
    public List<User> users;
    public UsersAdapter adapter;
    public View headerView, footerView;
    public ListView listView;
    public TextView selectAllView;
    public TextView deselectAllView;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefreshLayout;
    public EventsRepository eventsRepository;
    public String eventId;
    public boolean isEdit;
    /**
     * Page number sent with each request, starting at 1; here it changes only through setPage, and
     * swipe refresh or retry reload it as it stands rather than going back to 1.
     */
    public int page = 1;
    /**
     * Select-all and deselect-all are always set as a pair, so at most one is true, and both stay
     * false until a link is tapped; each new adapter receives them.
     */
    public boolean selectAll = false;
    public boolean deselectAll = false;

    /**
     * The same list instance goes to every adapter the two links build.
     */
    public List<String> selectedValues =new ArrayList<>();
    /**
     * Stores the page and fetches it at once, so callers need no separate load call.
     */
    public void setPage(int page){
        this.page = page;
        loadGuests();
    }
    /**
     * Both branches pass this fragment to the listener; the non-edit branch also hands it a fresh
     * empty list and leaves the users field untouched. Example: with isEdit true and page 2,
     * checkedGuests(eventId, 2, …) is sent.
     */
    public final void loadGuests() {
        if(isEdit){
            eventsRepository.checkedGuests(eventId,page, new CheckedGuestsResponseListener(this));
        } else {
            ArrayList<User> users = new ArrayList<>();
            eventsRepository.guestsToInvite(page, new GuestsListResponseListener(this, users));
        }
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it exists before onCreateView, whose last step calls loadGuests.
        eventsRepository = new EventsRepository(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.list_users, container, false);
        progressBar = rootView.findViewById(R.id.progress);
        ImageView rigthIcon = rootView.findViewById(R.id.header_right_icon);
        ImageView leftIcon = rootView.findViewById(R.id.header_left_icon);

        GlideApp.with(getActivity()).load(R.drawable.chevron_left).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(leftIcon);
        GlideApp.with(getActivity()).load(R.drawable.check).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(rigthIcon);

        ((TextView) rootView.findViewById(R.id.header_title)).setText(getString(R.string.event_guests));

        listView = rootView.findViewById(R.id.list_view);

        // These must be read before the loadGuests call at the end of this method, since it
        // branches on isEdit and sends eventId; with no arguments isEdit stays false and eventId
        // stays null.
        Bundle arguments = getArguments();
        if (arguments != null) {
            eventId = arguments.getString("id_event");
            isEdit = arguments.getBoolean("isEdit");
        }

        headerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header_users, null, false);
        footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.load_more_view, null, false);
        // Once a header and footer are added, ListView wraps whatever adapter is set in a
        // HeaderViewListAdapter, which is why the confirm handler unwraps it.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        selectAllView =  headerView.findViewById(R.id.event_select_all);
        deselectAllView =  headerView.findViewById(R.id.event_deselect_all);

        // The semibold face marks whichever of the two links was tapped last.
        Typeface boldText = ResourcesCompat.getFont(getActivity(), R.font.sf_ui_display_semibold);
        Typeface regularText = ResourcesCompat.getFont(getActivity(), R.font.sf_ui_display_medium);

        selectAllView.setText(getString(R.string.event_select_all));
        deselectAllView.setText(" - " + getString(R.string.event_deselect_all));
        selectAllView.setOnClickListener((view) -> {
            selectAll = true;
            deselectAll = false;
            selectAllView.setTypeface(boldText);
            deselectAllView.setTypeface(regularText);
            // Detaches the previous adapter, then a new one built with selectAll true takes its
            // place, using the current users and the shared selection list.
            listView.setAdapter(null);
            adapter = new UsersAdapter((MainActivity) getActivity(), users,selectAll,deselectAll,selectAllView,deselectAllView, selectedValues);
            listView.setAdapter(adapter);
        });

        deselectAllView.setOnClickListener((view) -> {
            selectAll = false;
            deselectAll = true;
            selectAllView.setTypeface(regularText);
            deselectAllView.setTypeface(boldText);
            // Same rebuild as for select-all, but with deselectAll true.
            listView.setAdapter(null);
            adapter = new UsersAdapter((MainActivity) getActivity(), users,selectAll,deselectAll,selectAllView,deselectAllView, selectedValues);
            listView.setAdapter(adapter);
        });

        View rightLayout = rootView.findViewById(R.id.header_right_layout);
        rightLayout.setOnClickListener((View v) -> {
            // Before a list is shown nothing can be picked: the dialog closes without a result.
            if (listView.getAdapter() == null) {
                dismiss();
                return;
            }
            // The wrapped adapter is read twice, once for ids and once for names, under the keys
            // users_ids and users_names; both results are cast to Serializable so putExtra accepts
            // them.
            Intent intent = new Intent()
                .putExtra("users_ids", (Serializable) ((UsersAdapter) ( (HeaderViewListAdapter )listView.getAdapter()).getWrappedAdapter()).getCheckedValue())
                    .putExtra("users_names", (Serializable) ((UsersAdapter) ( (HeaderViewListAdapter ) listView.getAdapter()).getWrappedAdapter()).getCheckedName());
            // Looked up by the tag GuestsToInviteFragment before it is known whether a target
            // fragment is set.
            Fragment fragment = (GuestsToInviteFragment) getActivity().getSupportFragmentManager().findFragmentByTag("GuestsToInviteFragment");
            // Deliver the selection to the target fragment, or to the tagged fragment as a fallback
            if(getTargetFragment()!=null) {
                // Uses the request code given with setTargetFragment, together with RESULT_OK, so
                // the receiver can tell which request this answers.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            } else if(fragment != null) {
                fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
            // Dismissed whether or not any fragment received the result.
            dismiss();
        });

        rootView.findViewById(R.id.header_left_layout).setOnClickListener(view -> { dismiss(); });

        // Retry reloads the current page unchanged.
        rootView.findViewById(R.id.empty_data_button_retry).setOnClickListener(view -> {
            loadGuests();
        });

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setColorSchemeResources(R.color.Yellow, R.color.android_green, R.color.honeycombish_blue, R.color.RedLight);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            loadGuests();
        });
        loadGuests();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }
}
