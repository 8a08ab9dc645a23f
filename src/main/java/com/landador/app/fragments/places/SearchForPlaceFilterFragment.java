/*
 * Lets the user choose category filters for the map search in a dialog that lists every Category
 * in the default Realm, sorted by name, through FilterAdapter. The host activity must implement
 * SendFiltersToMap. The check button hides the keyboard, calls the host's toMapFilters, logs a
 * search event and closes the dialog, while the back button only closes it. The categoriesIds
 * argument and the categoryIds field are only written to the log.
 */
package com.landador.app.fragments.places;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.FilterAdapter;
import com.landador.app.beans.Category;
import com.landador.app.interfaces.SendFiltersToMap;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SearchForPlaceFilterFragment extends DialogFragment {
    /**
     * Only read by the debug log line in onCreateView.
     */
    public List<Integer> categoryIds = new ArrayList<>();
    public SendFiltersToMap filtersListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement SendFiltersToMap, so
        // this dialog can only attach to such an activity.
        filtersListener = (SendFiltersToMap) context;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.place_filter, container, false);

        //get arguments
        List<Integer> categoriesIds = getArguments().getIntegerArrayList("categoriesIds");
        // getArguments() above must not be null or the call throws; a missing categoriesIds list
        // only skips this log line.
        if (categoriesIds != null)
            Timber.i("categoriesIds %s", categoriesIds.size());

        // Logged once each time the view is created, as a scene view named explore_filters.
        FirebaseAppAnalytics.logEvent(getActivity(), "scene_view",
                BundleParameters.getSceneName("explore_filters"));

        ImageView leftIcon = rootView.findViewById(R.id.header_left_icon);
        ImageView rightIcon = rootView.findViewById(R.id.header_right_icon);

        GlideApp
                .with(getActivity())
                .load(R.drawable.chevron_left)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(leftIcon);

        GlideApp
                .with(getActivity())
                .load(R.drawable.check)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(rightIcon);

        TextView headerTitle = rootView.findViewById(R.id.header_title);
        headerTitle.setText(getString(R.string.filter_title));

        final ListView listView = rootView.findViewById(R.id.list_view);
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Category> categories = realm.where(Category.class).findAll();

        // sort returns a new result set rather than sorting in place, hence the reassignment.
        categories = categories.sort("name");
        Timber.d("first adapter : %s", categoryIds);

        FilterAdapter adapter = new FilterAdapter((MainActivity) getActivity(), categories);
        listView.setAdapter(adapter);

        // Order matters: the keyboard is hidden and the host notified before dismiss() detaches
        // the fragment and onDetach clears filtersListener.
        rootView.findViewById(R.id.header_right_layout).setOnClickListener(v -> {
            UtilsView.hideSoftKeyboard(getActivity());
            //send the filters to the map view
            filtersListener.toMapFilters();

            FirebaseAppAnalytics.logEvent(getActivity(),
                    "place_search", new Bundle());

            dismiss();
        });


        rootView.findViewById(R.id.header_left_layout).setOnClickListener(v -> dismiss());
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener keeps the dialog from holding a reference to the activity it has
        // left.
        filtersListener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UtilsView.setupUI(view, getActivity());
    }
}
