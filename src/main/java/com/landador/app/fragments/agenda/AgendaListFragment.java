/*
 * Shows one paged list of agenda events from AgendaRepository, for the mode given in the
 * "agendaType" argument. onCreateView sets up the list, footer and pull-to-refresh, then loads
 * page 1. Pagination then calls setPage for later pages, which append to events and refresh the
 * adapter. The scroll position lives in the activity's SavedStateViewModel under a key built from
 * TAG and the mode name: onPause saves it and each first-page load restores it. onCreate must run
 * before any load, since getDataFromServer needs the repository and the view model.
 */
package com.landador.app.fragments.agenda;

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
import com.landador.app.adapters.AgendaAdapter;
import com.landador.app.beans.APIResponseMeta;
import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.Event;
import com.landador.app.beans.ListState;
import com.landador.app.enums.AgendaMode;
import com.landador.app.repositories.agenda.AgendaRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.SavedStateViewModel;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.pagination.Pagination;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AgendaListFragment extends Fragment {

    public static final String TAG = AgendaListFragment.class.getSimpleName();
    public SwipeRefreshLayout swipeRefreshLayout;
    public AgendaMode mode;
    public AgendaRepository repository;
    public ProgressBar progressBar;
    public ListView listView;

    /**
     * Starts at 20 and may grow to a saved row count. page is 1-based.
     */
    public int pageSize = 20;
    public int page = 1;
    public View rootView;
    /**
     * Page 1 replaces this list and builds a new adapter on it. Later pages add to it in place and
     * then call notifyDataSetChanged.
     */
    public List<Event> events;
    public SavedStateViewModel viewModel;
    public String listStateKey;
    public View footerView;
    public AgendaAdapter adapter;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = new AgendaRepository(getActivity());
        // The host must be a MainActivity, or this cast throws ClassCastException.
        viewModel = ((MainActivity) getActivity()).getVm();
    }

    /**
     * Called by Pagination with the next page number. It stores the number and requests that page
     * at once.
     */
    public void setPage(int page) {
        this.page = page;
        getDataFromServer();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.agenda_invite, container, false);
        Bundle parameters = BundleParameters.getSceneName("agenda_invited");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", parameters);
        listView = rootView.findViewById(R.id.list_view);
        progressBar = rootView.findViewById(R.id.progress);
        Bundle args = getArguments();
        if (args != null) {
            // The argument is required, since onPause calls mode.name() unconditionally.
            mode = (AgendaMode) args.getSerializable("agendaType");
        }
        if (mode != null) {
            // Gives each mode its own saved position. For example, INVITED gives
            // "AgendaListFragmentINVITED", so the two tabs never share state.
            listStateKey = TAG + mode.name();
        }
        LayoutInflater inflaterList = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and added once. The refresh listener re-adds it only if an empty
        // first page removed it.
        footerView = inflaterList.inflate(R.layout.load_more_view, null, false);
        listView.addFooterView(footerView);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setColorSchemeResources(R.color.Yellow, R.color.android_green, R.color.honeycombish_blue, R.color.RedLight);
        // Refresh drops the rows and the saved position, so the reload starts at the top of page
        // 1.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            page = 1;
            events = new ArrayList<>();
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView);
            }
            viewModel.clearListViewPosition(listStateKey);
            getDataFromServer();
        });
        // A new view has no rows yet, so it loads again from the first page.
        page = 1;
        getDataFromServer();
        return rootView;
    }

    public final void getDataFromServer() {
        ListState listState = viewModel.getListViewPosition(listStateKey);
        // A saved count above the page size loads all earlier rows in one request, so the restored
        // index exists. For example, 60 saved rows make pageSize 60. The type check keeps one
        // mode's state from resizing the other. pageSize stays enlarged for later pages, and is
        // raised only for page 1.
        if (page < 2 && listState != null && listState.getCount() > pageSize && mode.name().equalsIgnoreCase(listState.getType())) {
            pageSize = listState.getCount();
        }
        // The callback reads the field page when the response arrives, not when the request was
        // made. A setPage call in between changes which branch handles the response.
        repository.list(page, pageSize, mode, new DataObjectListener() {

            @Override
            public void onError(String error) {
                Timber.e(error);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(Object response) {
                APIResponsePage responsePage = (APIResponsePage) response;
                rootView.findViewById(R.id.empty_data).setVisibility(View.GONE);
                // Page 1 replaces every row. Pages 2 and up append to the existing rows.
                if (page < 2) {
                    events = responsePage.getObjects();
                    APIResponseMeta meta = responsePage.getMeta();
                    if (events.isEmpty()) {
                        rootView.findViewById(R.id.container_empty_agenda_events).setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        // The footer is removed only on an empty first page. A refresh puts it
                        // back.
                        listView.removeFooterView(footerView);
                    } else {
                        rootView.findViewById(R.id.container_empty_agenda_events).setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        adapter = new AgendaAdapter((MainActivity) getActivity(), events);
                        listView.setAdapter(adapter);
                        footerView.setVisibility(View.GONE);
                    }
                    // A new Pagination is built with the fresh meta on each first-page load. It
                    // calls setPage when the next page is needed.
                    new Pagination(listView.getId(), footerView.getId(), page, getActivity(), meta, newPage -> AgendaListFragment.this.setPage(newPage)).apply();
                    // Restored only after the adapter is set. The enlarged pageSize ensures the
                    // saved index is among the loaded rows.
                    ListState listState = viewModel.getListViewPosition(listStateKey);
                    if (listState != null) {
                        listView.setSelectionFromTop(listState.getIndex(), listState.getTop());
                    }
                } else {
                    List<Event> resp = responsePage.getObjects();
                    APIResponseMeta meta = responsePage.getMeta();
                    // A page past the server's page count adds no rows and hides the footer, which
                    // ends further loading.
                    if (page <= meta.getPageCount()) {
                        events.addAll(resp);
                        if (events.isEmpty()) {
                            progressBar.setVisibility(View.GONE);
                            footerView.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        footerView.setVisibility(View.GONE);
                    }
                }
                // Stops the refresh spinner on every success path, as onError does on failure.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // saveListState finds the list by its id. A null result leaves any earlier saved position
        // in place.
        ListState s = Utils.saveListState(listView.getId(), getActivity(), mode.name());
        if (s != null) {
            viewModel.saveListViewPosition(s, listStateKey);
        }
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        UtilsView.setupUI(v, getActivity());
    }
}
