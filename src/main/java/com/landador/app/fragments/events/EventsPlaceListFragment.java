/*
 * Shows a paged list of the events of one place, whose id comes from the "id_place" argument,
 * under a header with a back button and, for OWNED places, a plus icon. onCreateView logs a
 * "scene_view" analytics event, builds the list, footer and swipe-to-refresh, then requests page
 * 1; Pagination calls loadPage for later pages, and responses replace or append to events. The
 * request is filtered by placeId only, while placeMode picks the header icon, the adapter mode and
 * the saved-state key. Scroll state is saved per place mode in onPause and restored after page 1,
 * and it can widen the first request.
 */
package com.landador.app.fragments.events;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.EventsPlaceAdapter;
import com.landador.app.beans.APIResponseMeta;
import com.landador.app.beans.APIResponsePage;
import com.landador.app.beans.Event;
import com.landador.app.beans.ListState;
import com.landador.app.enums.PlaceMode;
import com.landador.app.interfaces.OnBackpressed;
import com.landador.app.repositories.events.EventsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.SavedStateViewModel;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.pagination.Pagination;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import timber.log.Timber;

public class EventsPlaceListFragment  extends Fragment {

    public static final String logTag = EventsPlaceListFragment.class.getSimpleName();
    public View rootView;

    public SwipeRefreshLayout swipeRefreshLayout;

    public ProgressBar progressBar;
    public View loadMoreView;

    public ListView listView;
    public EventsPlaceAdapter adapter;

    public int page = 1;
    public int pageSize = 20;
    public String stateKey;

    /**
     * Overwritten by the "id_place" argument when arguments exist; Bundle.getString returns null
     * if that key is absent.
     */
    public String placeId = "";
    public List<Event> events;
    public EventsRepository repository;


    public PlaceMode placeMode;

    public SavedStateViewModel viewModel;

    public OnBackpressed backpressListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        backpressListener = (OnBackpressed) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = new EventsRepository(getActivity());
        viewModel = ((MainActivity) getActivity()).getVm();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.place_events, container, false);
        // Logs one analytics scene view each time the view is created.
        Bundle bundle = BundleParameters.getSceneName("place_events");
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view", bundle);

        listView = rootView.findViewById(R.id.list_view);
        listView.setId(new Random().nextInt());
        progressBar = rootView.findViewById(R.id.progress);

        Bundle pageBundle = getArguments();

        if (pageBundle != null) {
            placeId = pageBundle.getString("id_place");
            placeMode = (PlaceMode) pageBundle.getSerializable("placeType");
        }

        // The key depends on the mode only, so two places opened with the same mode share one
        // saved scroll state.
        if (placeMode != null)
            stateKey = logTag + placeMode.name();


        ImageView iv_top_right_icon = rootView.findViewById(R.id.header_right_icon);
        ImageView header_left_icon = rootView.findViewById(R.id.header_left_icon);

        if (placeMode != null) {
            // OWNED shows a plus icon and other modes hide it; with no mode the icon stays as the
            // layout defines it.
            if(placeMode.equals(PlaceMode.OWNED)) {
                GlideApp.with(getActivity()).load(R.drawable.plus).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(iv_top_right_icon);
            }else
                iv_top_right_icon.setVisibility(View.INVISIBLE);
        }

        GlideApp.with(getActivity()).load(R.drawable.chevron_left).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(header_left_icon);
        TextView tv_title = rootView.findViewById(R.id.header_title);
        tv_title.setText(getString(R.string.event_events));

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadMoreView = layoutInflater.inflate(R.layout.load_more_view, null, false);

        // Added before setAdapter, which older ListView versions require for footers.
        listView.addFooterView(loadMoreView);


        // The listener is set in onAttach and cleared in onDetach.
        rootView.findViewById(R.id.header_left_layout).setOnClickListener(v -> backpressListener.onPress());



        // Retry reuses the current page value, so a failed later page is asked for again.
        rootView.findViewById(R.id.empty_data_button_retry).setOnClickListener(v -> getDataFromServer());

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setColorSchemeResources(R.color.Yellow, R.color.android_green,
                R.color.honeycombish_blue, R.color.RedLight);
        // A refresh starts over from page 1 with a new list, puts the footer back if it was
        // removed, and clears the saved position so no old index is restored.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            page = 1;
            events = new ArrayList<>();
            if (listView.getFooterViewsCount() == 0)
                listView.addFooterView(loadMoreView);

            viewModel.clearListViewPosition(stateKey);

            getDataFromServer();
        });
        rootView.findViewById(R.id.header_right_layout).setOnClickListener(v -> {

            openAddEventFragment();

        });


        // A new view has no rows yet, so it loads again from the first page.
        page = 1;
        getDataFromServer();
        return rootView;
    }

    public final void openAddEventFragment() {
        Fragment addEventFragment = new AddNewEventFragment();
        // Passes this fragment's own arguments on, so the add screen gets the same "id_place" and
        // "placeType".
        addEventFragment.setArguments(getArguments());
        Application myApp = (Application) getActivity().getApplication();
        // The add screen is placed in R.id.fragment_container through the Application's
        // setRightFragment.
        myApp.setRightFragment(getActivity(), addEventFragment, R.id.fragment_container);
    }

    /**
     * callback da class Pagination para carregar uma nova página
     *
     * @param pageNumber -numero da página a ser carregada
     */
    public void loadPage(int pageNumber) {

        page = pageNumber;
        getDataFromServer();
    }

    /**
     * Serviço que efetua do servidor Eventos de acordo com parâmetros definidos
     */
    public final void getDataFromServer() {
        // If the saved state for this mode holds more items than one page, the first request asks
        // for all of them. For example, a saved count of 60 with pageSize 20 requests 60 items.
        // pageSize is never lowered again here, and is raised only for page 1. placeMode must be
        // non-null.
        ListState listState = viewModel.getListViewPosition(stateKey);
        // Comparing the saved type with the mode name skips a state saved under another mode.
        if (page < 2 && listState != null && listState.getCount() > pageSize && placeMode.name().equalsIgnoreCase(listState.getType()))
            pageSize = listState.getCount();

        // Only placeId narrows the request; placeMode is not sent.
        repository.listFromPlace(page, pageSize, placeId, new DataObjectListener() {
            @Override
            public void onError(String message) {
                // An error hides the list, spinner and footer, and stops the refresh indicator.
                UtilsView.handleStandardMessage(rootView, getActivity(), true);
                Timber.e(message);

                listView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(Object response) {
                APIResponsePage apiResponse = (APIResponsePage) response;
                // Hides an empty state left by an earlier empty result or error.
                rootView.findViewById(R.id.empty_data).setVisibility(View.GONE);
                if (page < 2) {
                    events = apiResponse.getObjects();
                    APIResponseMeta meta = apiResponse.getMeta();

                    // An empty first page shows the empty state with an add action; the empty-data
                    // button is wired to onAddEventClick even when the empty-state call was
                    // skipped because the fragment was detached.
                    if (events.isEmpty()) {
                        if (isAdded())
                            UtilsView.handleEmptyData(rootView, getResources().getDrawable(R.drawable.no_events_going),
                                    getString(R.string.empty_state_events_title),
                                    "", getString(R.string.empty_state_events_action_add), false, false);
                        View bt_add = rootView.findViewById(R.id.empty_data_button);
                        bt_add.setOnClickListener(EventsPlaceListFragment.this::onAddEventClick);

                        listView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        loadMoreView.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);

                        // A new adapter is built for every page 1 response, so a refresh drops the
                        // old rows.
                        adapter = new EventsPlaceAdapter((MainActivity) getActivity(), events, placeMode);
                        listView.setAdapter(adapter);
                        loadMoreView.setVisibility(View.GONE);
                    }


                    // Pagination is rebuilt for each first page with the meta and a callback into
                    // loadPage, which is how later pages are requested.
                    new Pagination(listView.getId(), loadMoreView.getId(), page,
                            getActivity(), meta, pageNumber -> loadPage(pageNumber)).apply();

                    // Restoring after setAdapter makes the saved index refer to loaded rows.
                    ListState listState = viewModel.getListViewPosition(stateKey);
                    if (listState != null) {
                        listView.setSelectionFromTop(listState.getIndex(), listState.getTop());
                    }

                } else {

                    // A retry after an error brings back the list the error hid.
                    listView.setVisibility(View.VISIBLE);
                    List objects = apiResponse.getObjects();
                    APIResponseMeta meta = apiResponse.getMeta();


                    // Pages past the page count are dropped and the footer hidden; with a page
                    // count of 2, page 3 adds nothing.
                    if (page <= meta.getPageCount()) {
                        events.addAll(objects);

                        // The list is still empty only if every page so far came back without
                        // objects.
                        if(events.isEmpty()){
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

    /**
     * Target of the empty-state button; it opens the same add screen as the header's right button.
     */
    public void onAddEventClick(View view) {
        openAddEventFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        backpressListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The mode name is stored as the state's type, which getDataFromServer later checks;
        // placeMode must be non-null here.
        ListState listState = Utils.saveListState(listView.getId(), getActivity(), placeMode.name());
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
