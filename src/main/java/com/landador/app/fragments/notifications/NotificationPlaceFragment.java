/*
 * Lists the notifications of one place, 20 per request, with pull-to-refresh, scroll paging and
 * swipe-left delete. onCreateView reads "id_place", wires the header and the swipe helper, and
 * loads page 1 through getDataFromServer. A first page replaces notifPlaces and, when it has rows,
 * builds a new adapter; later pages are appended to the same list. The page counter is shared with
 * the refresh listener and the error path, and each first page hands this fragment to a new
 * PagingScrollListener. A swiped row is removed at once and put back at its old position if the
 * server delete fails.
 */
package com.landador.app.fragments.notifications;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.NotificationPlaceAdapter;
import com.landador.app.beans.APIResponseMeta;
import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.NotifPlace;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.repositories.notifications.NotificationsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.RecyclerItemNotificationTouchHelper;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import unnamed.PagingScrollListener;

public class NotificationPlaceFragment extends Fragment {

    public View rootView;
    public NotificationsRepository repository;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Rows shown in the list; the swipe handler reads from it by adapter position, so it must hold
     * the same rows in the same order as the adapter.
     */
    public List<NotifPlace> notifPlaces;
    public NotificationPlaceAdapter adapter;
    public String placeId;
    /**
     * One-based page number: reset to 1 by refresh and stepped back by one when a later page
     * fails.
     */
    public int page = 1;
    /**
     * Rows asked for per request; with 20, page 3 covers the 41st to 60th notifications if the
     * server pages this way.
     */
    public int pageSize = 20;

    public OnBackpressed backPressListener;
    /**
     * The cast requires the host activity to implement OnBackpressed, or attach throws
     * ClassCastException.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        backPressListener = (OnBackpressed) context;
    }

    /**
     * The header back button checks isAdded, because the listener is null after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        backPressListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = new NotificationsRepository(getActivity());
    }

    /**
     * The first request is made here, before the view is returned, so its callbacks may run while
     * the fragment is still being laid out.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.my_place_notification, container, false);
        progressBar = rootView.findViewById(R.id.progress);
        notifPlaces = new ArrayList<>();
        Bundle bundle = getArguments();
        recyclerView = rootView.findViewById(R.id.list_view);

        if (bundle != null) {
            placeId = bundle.getString("id_place");
        }
        ImageView add = rootView.findViewById(R.id.header_right_icon);
        ImageView goBackIcon = rootView.findViewById(R.id.header_left_icon);
        GlideApp.with(getActivity())
                        .load(R.drawable.plus)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(add);
        // Only the icon is hidden; the click handler below on its layout still opens the add form.
        add.setVisibility(View.INVISIBLE);

        GlideApp.with(getActivity())
                .load(R.drawable.chevron_left)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(goBackIcon);

        TextView headerTitle = rootView.findViewById(R.id.header_title);
        headerTitle.setText(getString(R.string.notifications));

        // The add form gets the same place id, so after a successful send it returns to that
        // place's detail screen.
        rootView.findViewById(R.id.header_right_layout).setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putString("id_place", placeId);
            Fragment fragment = new AddNewNotificationFragment();
            fragment.setArguments(args);
            ((Application) getActivity().getApplication()).setRightFragment(getActivity(), fragment, R.id.fragment_container);
        });

        rootView.findViewById(R.id.header_left_layout).setOnClickListener(view -> {
            if (isAdded()) {
                backPressListener.onPress();
            }
        });
        // item touch listener

        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new
                RecyclerItemNotificationTouchHelper(0, ItemTouchHelper.LEFT,
                (viewHolder, direction, position) -> {
                    // Swipes on any other holder type are ignored and leave the row in place.
                    if (viewHolder instanceof NotificationPlaceAdapter.MyViewHolder) {
                        // The delete request is started before the row is removed locally, with
                        // the row and its position captured first, so a failed delete can restore
                        // it at that same index.
                        deleteNotifPlace(notifPlaces.get(viewHolder.getAdapterPosition()), viewHolder.getAdapterPosition(), adapter);
                        adapter.removeItem(viewHolder.getAdapterPosition());
                        adapter.notifyDataSetChanged();
                    }
                }
        );

        // Only leftward swipes are enabled, with no drag directions.
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);

        // swipe refresh layout
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setColorSchemeResources(R.color.Yellow, R.color.android_green, R.color.honeycombish_blue, R.color.RedLight);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Resetting to 1 sends the response into the replace branch, which rebuilds the list
            // and the scroll listener.
            page = 1;
            getDataFromServer();
        });


        getDataFromServer();

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }

    public final void getDataFromServer() {
        repository.listFromPlace(page, pageSize, placeId, new DataObjectListener() {
            // On failure the refresh spinner and the progress bar are stopped in every case.
            @Override
            public void onError(String message) {
                // A later page that fails keeps the rows already shown, and the next scroll to the
                // end asks for it again. Only a failed first page gives way to the error panel.
                if (page > 1) {
                    page--;
                } else {
                    UtilsView.handleStandardMessage(rootView, getActivity(), true);
                    recyclerView.setVisibility(View.GONE);
                }
                Timber.e(message);
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                // An adapter is made here if none exists, so hideProgressBar has a target even
                // when the first load fails; this adapter is not set on the RecyclerView.
                if (adapter == null) {
                    adapter = new NotificationPlaceAdapter((MainActivity) getActivity(), notifPlaces);
                }
                adapter.hideProgressBar(true);
            }

            // Any success first hides the empty-data panel, clearing an empty or error state left
            // by an earlier load.
            @Override
            public void onResponse(Object response) {
                APIResponsePage responsePage = (APIResponsePage) response;
                View emptyData = rootView.findViewById(R.id.empty_data);
                emptyData.setVisibility(View.GONE);

                // Pages 0 and 1 both take this branch, so a refresh, which sets page to 1,
                // replaces rather than appends.
                if (page < 2) {
                    APIResponseMeta responseMeta = responsePage.getMeta();
                    // Clearing first empties the old list, so an adapter that still wraps it shows
                    // no rows even though the reference is replaced on the next line.
                    notifPlaces.clear();
                    // notifPlaces now points to the list from the response, and the adapter built below
                    // wraps that same list.
                    notifPlaces = responsePage.getObjects();
                    if (notifPlaces.isEmpty()) {
                        if (isAdded()) {
                            UtilsView.handleEmptyData(
                                    rootView,
                                    getResources().getDrawable(R.drawable.no_notifications),
                                    getString(R.string.empty_state_notifications_title),
                                    "",
                                    "",
                                    true,
                                    false);
                        }
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        // In the empty case an adapter from an earlier load is kept, and no new
                        // adapter is attached to the list.
                        if (adapter == null) {
                            adapter = new NotificationPlaceAdapter((MainActivity) getActivity(), notifPlaces);
                        }
                        adapter.hideProgressBar(true);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // Every non-empty first page gets a new adapter and a new
                        // LinearLayoutManager, which drops the earlier scroll position.
                        adapter = new NotificationPlaceAdapter((MainActivity) getActivity(), notifPlaces);
                        recyclerView.setAdapter(adapter);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                        adapter.hideProgressBar(true);
                    }
                    // Each first-page response, including every refresh, replaces the
                    // PagingScrollListener with one built from that response's meta.
                    recyclerView.clearOnScrollListeners();
                    recyclerView.addOnScrollListener(new PagingScrollListener(NotificationPlaceFragment.this, responseMeta));
                } else {
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Rows are appended to the list the adapter wraps; after two full pages of 20,
                    // a third page of 7 brings it to 47 rows.
                    notifPlaces.addAll(responsePage.getObjects());
                    if (adapter == null) {
                        adapter = new NotificationPlaceAdapter((MainActivity) getActivity(), notifPlaces);
                    }
                    // Later pages call hideProgressBar with false, while every other path here
                    // passes true.
                    adapter.hideProgressBar(false);
                    adapter.notifyDataSetChanged();
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Runs after the swiped row is already gone from the adapter. On failure the same object is
     * restored at index, the adapter position at swipe time; on success only a redraw is done.
     */
    public final void deleteNotifPlace(NotifPlace notifPlace, int index, NotificationPlaceAdapter adapter) {
        repository.delete(notifPlace.getId(), new DataObjectListener() {
            @Override
            public void onError(String message) {
                adapter.restoreItem(notifPlace, index);
                adapter.notifyDataSetChanged();
                Timber.e(message);
            }

            @Override
            public void onResponse(Object response) {
                // The cast to String is for logging only; any other response type throws
                // ClassCastException.
                Timber.d((String) response);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
