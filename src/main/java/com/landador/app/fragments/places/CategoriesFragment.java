/*
 * Shows a dialog for picking categories: every Category in the default Realm, sorted by name, is
 * listed through CategoriesAdapter, and the confirm button sends the checked ids back through
 * onActivityResult. The result goes to the target fragment when one is set, otherwise to the
 * fragment found under the tag "CategoriesFragment". Both header buttons close the dialog, but
 * only confirm can send a result.
 */
package com.landador.app.fragments.places;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.CategoriesAdapter;
import com.landador.app.beans.Category;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.Serializable;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class CategoriesFragment extends DialogFragment {

    public ListView listView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.categories, container, false);

        UtilsView.setStatusBarColor(getActivity(), R.color.white);

        ImageView leftImageView = rootView.findViewById(R.id.header_left_icon);
        ImageView rightImageView = rootView.findViewById(R.id.header_right_icon);

        GlideApp.with(getActivity())
                .load(R.drawable.chevron_left)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(leftImageView);

        GlideApp.with(getActivity())
                .load(R.drawable.check)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(rightImageView);

        TextView headerTitle = rootView.findViewById(R.id.header_title);
        headerTitle.setText(getString(R.string.filter_categories));

        listView = rootView.findViewById(R.id.list_view);

        OverScrollDecoratorHelper.setUpOverScroll(listView);

        // findAll returns live Realm results; sorting on the "name" field fixes the order in which
        // the adapter shows the rows.
        RealmResults<Category> results =  Realm.getDefaultInstance()
                .where(Category.class).findAll().sort("name");

        CategoriesAdapter adapter = new CategoriesAdapter((MainActivity) getActivity(), results);
        listView.setAdapter(adapter);

        rootView.findViewById(R.id.header_right_layout).setOnClickListener(rightView -> {

            // The ids are read from the adapter attached to the list, which is the
            // CategoriesAdapter set in onCreateView.
            List<Integer> ids = ((CategoriesAdapter)listView.getAdapter()).getFilterCheckedId();

            // With nothing checked, or a null list, no result is delivered; the dialog still
            // closes below.
            if (ids != null && !ids.isEmpty()) {

                Intent data = new Intent()
                        .putExtra("categories_ids", (Serializable) ids);

                // The tag lookup is cast to CategoriesFragment, so a fragment of another type
                // under that tag would throw ClassCastException; a missing tag just gives null.
                Fragment dialogFragment = (CategoriesFragment) getActivity().getSupportFragmentManager()
                        .findFragmentByTag("CategoriesFragment");

                // A set target fragment takes precedence; the same getTargetRequestCode value is
                // passed on in the tag fallback too.
                if(getTargetFragment() != null){
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                            data);
                } else if(dialogFragment != null){
                    dialogFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                            data);
                }

            }

            // Runs whether or not a result was sent.
            this.dismiss();

        });

        // Back closes the dialog without sending a result.
        rootView.findViewById(R.id.header_left_layout).setOnClickListener(leftView -> this.dismiss());

        return rootView;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has returned, so the header and list built there are already
        // inside the view passed in.
        UtilsView.setupUI(view, getActivity());
    }
}
