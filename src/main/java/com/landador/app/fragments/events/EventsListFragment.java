/*
 * Shows one paged list of events for the EventMode passed in the "eventType" argument, loading
 * pages through EventsRepository into the shared events list. onCreateView builds the list, its
 * load-more footer and swipe-to-refresh, then requests page 1. The Pagination helper calls
 * loadPage for later pages, which sets page and calls getDataFromServer again; page 1 replaces the
 * list and later pages append to it. The scroll state is saved per mode in the activity's
 * SavedStateViewModel in onPause and restored after page 1 arrives, and a saved item count can
 * widen the first request.
 */
package com.landador.app.fragments.events;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.EventsAdapter;
import com.landador.app.beans.APIResponseMeta;
import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.Event;
import com.landador.app.beans.ListState;
import com.landador.app.enums.EventMode;
import com.landador.app.repositories.events.EventsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.SavedStateViewModel;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.pagination.Pagination;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import timber.log.Timber;

/**
 * Fragmento para a Listagem de todos os Eventos
 */
public class EventsListFragment extends Fragment {
    /**
     * Besides logging, logTag is the prefix of stateKey, so each mode gets its own saved-state
     * entry, for example logTag followed by "GOING".
     */
    public static final String logTag = EventsListFragment.class.getSimpleName();
    public View rootView;

    public SwipeRefreshLayout swipeRefreshLayout;

    public ProgressBar progressBar;
    public View loadMoreView;

    public ListView listView;
    public EventsAdapter adapter;

    /**
     * Decides the branch in onResponse: values below 2 replace the rows and rebuild the adapter,
     * while higher values append to events.
     */
    public int page = 1;
    public int pageSize = 20;
    /**
     * Stays null when no mode was given, so no saved state is read or written under a
     * mode-specific key.
     */
    public String stateKey;


    public SavedStateViewModel viewModel;

    public EventMode eventMode;
    /**
     * Replaced by the page 1 response and by a refresh, and grown with addAll for every later page
     * that is within the page count.
     */
    public List<Event> events;
    public EventsRepository repository;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = new EventsRepository(getActivity());

        // The host activity must be MainActivity or this cast throws ClassCastException; the saved
        // list positions live in the view model it returns.
        viewModel = ((MainActivity) getActivity()).getVm();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater
                .inflate(R.layout.list_events, container, false);

        listView = rootView.findViewById(R.id.list_view);
        // Pagination and Utils.saveListState receive only this id and the activity, so each list
        // instance gets its own id instead of the one from the shared layout.
        listView.setId(new Random().nextInt());
        progressBar = rootView.findViewById(R.id.progress);

        Bundle pageBundle = getArguments();

        if (pageBundle != null) {
            // A missing "eventType" argument leaves eventMode null, and getDataFromServer and
            // onPause dereference it.
            eventMode = (EventMode) pageBundle.getSerializable("eventType");
        }

        if (eventMode != null) {
            stateKey = logTag + eventMode.name();
        }

        //view adds start
        OverScrollDecoratorHelper.setUpOverScroll(listView);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so it can be attached as the list footer; its visibility is
        // switched on each response or error.
        loadMoreView = layoutInflater.inflate(R.layout.load_more_view, null, false);
        listView.addFooterView(loadMoreView);


        // Retry reuses the current page value, so a failure while loading page 3 asks for page 3
        // again.
        rootView.findViewById(R.id.empty_data_button_retry).setOnClickListener(v -> getDataFromServer());

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setColorSchemeResources(R.color.Yellow, R.color.android_green,
                R.color.honeycombish_blue, R.color.RedLight);
        // A refresh starts over from page 1 with a new list, puts the footer back if it was
        // removed, and clears the saved position so the restore step after page 1 has no old
        // position to apply.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            page = 1;
            events = new ArrayList<>();
            if (listView.getFooterViewsCount() == 0)
                listView.addFooterView(loadMoreView);
            viewModel.clearListViewPosition(stateKey);
            getDataFromServer();
        });
        //view adds end
        // A new view has no rows yet, so it loads again from the first page.
        page = 1;
        getDataFromServer();
        return rootView;
    }

    /**
     * callback da class Pagination para carregar uma nova página
     *
     * @param pageNumber -numero da página a ser carregada
     */
    public void loadPage(int pageNumber) {

        // The page number comes from Pagination; the response then goes to the append branch of
        // onResponse because the number is 2 or more.
        page = pageNumber;
        getDataFromServer();
    }

    /**
     * Serviço que efetua do servidor os eventos de acordo com parâmetros definidos
     */
    public final void getDataFromServer() {
        // If the saved state for this mode holds more items than one page, the first request asks
        // for all of them at once. For example, a saved count of 60 with pageSize 20 requests 60
        // items, so the restored index exists. pageSize is never lowered again in this fragment,
        // and is raised only for page 1, so later pages keep the size their page numbers count in.
        // eventMode must be non-null here.
        ListState listState = viewModel.getListViewPosition(stateKey);
        // Comparing the saved type with the mode name skips a state that onPause stored under a
        // different mode.
        if (page < 2 && listState != null && listState.getCount() > pageSize && eventMode.name().equalsIgnoreCase(listState.getType()))
            pageSize = listState.getCount();

        repository.list(page, pageSize, eventMode, new DataObjectListener() {
            @Override
            public void onError(String message) {
                Timber.e(message);

                // An error hides the list, the spinner and the footer, and stops the refresh
                // indicator so another swipe can start.
                UtilsView.handleStandardMessage(rootView, getActivity(), true);
                swipeRefreshLayout.setRefreshing(false);
                listView.setVisibility(View.GONE);

                progressBar.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Object response) {
                APIResponsePage apiResponse = (APIResponsePage) response;
                // Hides an empty state left by an earlier empty result or error before the new
                // rows are shown.
                rootView.findViewById(R.id.empty_data).setVisibility(View.GONE);


                if (page < 2) {
                    events = apiResponse.getObjects();
                    APIResponseMeta meta = apiResponse.getMeta();

                    // Only INVITED and GOING have their own empty screens; any other mode only
                    // hides the list. isAdded guards getResources and getString, which throw once
                    // the fragment is detached.
                    if (events.isEmpty()) {
                        if (isAdded()) {
                            if (eventMode != null) {
                                if (eventMode.equals(EventMode.INVITED)) {
                                    UtilsView.handleEmptyData(rootView, getResources().getDrawable(R.drawable.no_events_invited),
                                            getString(R.string.empty_state_events_invited_title),
                                            "", "", true, false);
                                } else if (eventMode.equals(EventMode.GOING)) {
                                    UtilsView.handleEmptyData(rootView, getResources().getDrawable(R.drawable.no_events_going),
                                            getString(R.string.empty_state_events_going_title),
                                            "", "", true, false);
                                }
                            }
                        }
                        listView.setVisibility(View.GONE);

                        progressBar.setVisibility(View.GONE);
                        loadMoreView.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.GONE);

                        listView.setVisibility(View.VISIBLE);

                        // A new adapter is built for every page 1 response, so a refresh drops the
                        // rows of the old list.
                        adapter = new EventsAdapter((MainActivity) getActivity(), events,
                                eventMode);
                        listView.setAdapter(adapter);
                        loadMoreView.setVisibility(View.GONE);
                    }

                    // Pagination is rebuilt for each first page with the response meta and a
                    // callback into loadPage, which is how later pages are requested.
                    new Pagination(listView.getId(), loadMoreView.getId(), page,
                            getActivity(), meta, pageNumber -> loadPage(pageNumber)).apply();

                    // The restore runs after setAdapter so the saved index refers to loaded rows;
                    // the wider first request keeps that index inside the list.
                    ListState listState = viewModel.getListViewPosition(stateKey);
                    if (listState != null) {
                        listView.setSelectionFromTop(listState.getIndex(), listState.getTop());
                    }

                } else {
                    // A retry after an error brings back the list the error hid.
                    listView.setVisibility(View.VISIBLE);
                    List objects = apiResponse.getObjects();
                    APIResponseMeta meta = apiResponse.getMeta();
                    // Pages past the server's page count are dropped and the footer is hidden;
                    // with a page count of 3, a request for page 4 adds nothing.
                    if (page <= meta.getPageCount()) {
                        events.addAll(objects);

                        // The list is still empty only if every page so far came back without
                        // objects.
                        if (events.isEmpty()) {
                            progressBar.setVisibility(View.GONE);
                            loadMoreView.setVisibility(View.GONE);
                        }

                        adapter.notifyDataSetChanged();
                    } else
                        loadMoreView.setVisibility(View.GONE);

                }
                // Runs after both branches, so the refresh indicator stops on any successful
                // response.
                swipeRefreshLayout.setRefreshing(false);

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The mode name is stored as the state's type, which getDataFromServer later compares;
        // eventMode must be non-null here.
        ListState listState = Utils.saveListState(listView.getId(), getActivity(), eventMode.name());
        if (listState != null)
            viewModel.saveListViewPosition(listState, stateKey);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setting up UI Components.
        UtilsView.setupUI(view, getActivity());
    }

}
