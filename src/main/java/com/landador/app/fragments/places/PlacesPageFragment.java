/*
 * Shows the places screen as two swipeable tabs, each a PlacesListFragment: index 0 lists followed
 * places and index 1 lists owned places. The starting tab comes from the placeType argument or
 * from the index saved in the activity's view model. onPause writes the current index back under
 * pageTag so a later onCreateView can restore it. The header's add button runs loadPlaceLimit,
 * which chains two requests: first the user's profile for the place limit, then the owned-place
 * count. It then either shows the limit dialog or opens PlaceUpgradeFragment.
 */
package com.landador.app.fragments.places;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.ViewPagerAdapter;
import com.landador.app.beans.APIResponseMeta;
import com.landador.app.beans.Me;
import com.landador.app.enums.PlaceMode;
import com.landador.app.repositories.application.ApplicationRepository;
import com.landador.app.repositories.places.PlaceRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.SavedStateViewModel;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import timber.log.Timber;

public class PlacesPageFragment extends Fragment {

    /**
     * Key under which the selected tab index is saved to and read from the view model; it is this
     * class's simple name.
     */
    public static String pageTag = PlacesPageFragment.class.getSimpleName();

    public ViewPager viewPager;
    public PlaceRepository placeRepository;
    public SavedStateViewModel viewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        placeRepository = new PlaceRepository(getActivity());
        // Casting the host to MainActivity means this fragment can only live in that activity; the
        // view model comes from the activity, so the saved tab index is held there rather than in
        // this fragment.
        viewModel = ((MainActivity) getActivity()).getVm();
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.places_holder, container, false);

        ((MainActivity) getActivity()).getNavigation().getMenu().getItem(1).setChecked(true);

        TabLayout tabLayout = rootView.findViewById(R.id.tabs);

        viewPager = rootView.findViewById(R.id.viewpager);
        ImageView addIcon = rootView.findViewById(R.id.header_right_icon);
        ImageView leftIcon = rootView.findViewById(R.id.header_left_icon);

        leftIcon.setVisibility(View.INVISIBLE);

        GlideApp
            .with(getActivity())
            .load(R.drawable.plus)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(addIcon);

        TextView headerTitle = rootView.findViewById(R.id.header_title);
        headerTitle.setText(getString(R.string.places_places));
        LinearLayout addctn = rootView.findViewById(R.id.header_right_layout);

        // The child fragment manager is used because the tab fragments are nested inside this one.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        Fragment ownedTab = new PlacesListFragment();
        Bundle ownedArgs = new Bundle();
        ownedArgs.putSerializable("placeType", PlaceMode.OWNED);
        ownedTab.setArguments(ownedArgs);

        Fragment followedTab = new PlacesListFragment();
        Bundle followedArgs = new Bundle();
        followedArgs.putSerializable("placeType", PlaceMode.FOLLOWED);
        followedTab.setArguments(followedArgs);

        // Insertion order sets the tab indices: followed is 0 and owned is 1, which the selection
        // below and the saved index both depend on.
        adapter.addFrag(followedTab, getString(R.string.places_following));
        adapter.addFrag(ownedTab, getString(R.string.places_my_places));
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        OverScrollDecoratorHelper.setUpOverScroll(viewPager);

        addctn.setOnClickListener(v -> loadPlaceLimit());

        // Without arguments no tab is chosen here, so the pager stays on its first tab even if an
        // index was saved.
        Bundle bundle = getArguments();
        if (bundle != null) {
            PlaceMode placeType = (PlaceMode) getArguments().getSerializable("placeType");
            // && binds tighter than ||, so either an OWNED argument or a saved index of 1 selects
            // the owned tab; for example, a FOLLOWED argument together with a saved index of 1
            // still opens on owned.
            if (placeType != null && placeType.equals(PlaceMode.OWNED)
                    || (viewModel != null && viewModel.getPageType(pageTag) == 1)) {
                viewPager.setCurrentItem(1, true);
            } else {
                viewPager.setCurrentItem(0, true);
            }
        }
        return rootView;
    }


    /**
     * Needs a live activity, since the nested callbacks call getActivity() and requireNonNull it
     * when opening the upgrade screen; errors from either request are only logged, so the user
     * sees no reaction.
     */
    public void loadPlaceLimit() {
        new ApplicationRepository(getActivity()).me(new DataObjectListener() {
            @Override
            public void onError(String msg) {
                Timber.e(msg);
            }

            @Override
            public void onResponse(Object response) {
                Me me = (Me) response;
                // A missing profile or missing limits ends the chain silently; the count request
                // is sent only once the limit is known.
                if (me != null && me.getLimits() != null) {
                    int placesLimit = me.getLimits().getPlaces();
                    Timber.d(" Limit value %s", placesLimit);
                    placeRepository.count(new DataObjectListener() {
                            @Override
                            public void onError(String msg) {
                                Timber.e(msg);
                            }

                            @Override
                            public void onResponse(Object queryResult) {
                                // The count asks one place per page, so the page count is the number
                                // of owned places. With a limit of 3, a count of 3 shows the error.
                                boolean withRights = ((APIResponseMeta) queryResult).getPageCount() >= placesLimit;
                                if (withRights) {
                                    showMaxPlacesError(PlacesPageFragment.this, String.valueOf(placesLimit));
                                } else {
                                    // Below the limit, the upgrade fragment is placed into
                                    // fragment_container through the Application's
                                    // setRightFragment.
                                    Fragment fragment = new PlaceUpgradeFragment();
                                    ((Application) Objects.requireNonNull(getActivity()).getApplication()).setRightFragment(getActivity(), fragment, R.id.fragment_container);
                                }
                            }
                    });
                }
            }
        });

    }

    /**
     * Static so the count callback can pass in the outer fragment; the dialog cannot be cancelled
     * by touching outside it and closes only with its button, and maxPlaces fills the placeholder
     * in the message string.
     */
    public static void showMaxPlacesError(PlacesPageFragment fragment, String maxPlaces) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(fragment.getString(R.string.errors_generic_title))
                .setMessage(String.format(
                        fragment.getString(R.string.place_create_max_number_reached),
                        maxPlaces
                ))
                .setCancelable(false)
                .setNeutralButton(R.string.general_close, (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs whenever the fragment leaves the foreground, so the tab last shown is the one
        // onCreateView restores next time.
        viewModel.savePageType(viewPager.getCurrentItem(), pageTag);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }

}
