package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.landador.app.R;
import com.landador.app.beans.Image;
import com.landador.app.beans.Place;
import com.landador.app.beans.PlaceDetail;
import com.landador.app.fragments.places.AddNewPlaceFragment;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import timber.log.Timber;

/**
 * Fills the edit form from fetched place details and logs analytics; an error only logs and hides
 * the loader.
 */
public class PlaceDetailsListener implements DataObjectListener {
    public final AddNewPlaceFragment fragment;

    public PlaceDetailsListener(AddNewPlaceFragment addNewPlaceFragment) {
        this.fragment = addNewPlaceFragment;
    }

    @Override // com.landador.app.requests.DataObjectListener
    public void onResponse(Object obj) {
        PlaceDetail placeDetail = (PlaceDetail) obj;
        AddNewPlaceFragment addNewPlaceFragment = this.fragment;
        // Stores the fetched place first, since the form and both analytics bundles read it from
        // the fragment.
        addNewPlaceFragment.place = placeDetail.getPlace();
        UtilsView.disableLoader(this.fragment.rootView);
        Place editedPlace = addNewPlaceFragment.place;
        addNewPlaceFragment.placeNameInput.setText(editedPlace.getName());
        addNewPlaceFragment.addressText.setText(editedPlace.getAddress());
        addNewPlaceFragment.phoneInput.setText(editedPlace.getPhone());
        addNewPlaceFragment.emailInput.setText(editedPlace.getEmail());
        addNewPlaceFragment.siteInput.setText(editedPlace.getWebsite());
        addNewPlaceFragment.aboutInput.setText(editedPlace.getAbout());
        // A null flag leaves the toggle unchanged; the public toggle shows the inverse of the
        // private flag.
        if (editedPlace.getPrivate() != null) {
            addNewPlaceFragment.isPublicSwitch.setChecked(!editedPlace.getPrivate());
        }
        if (editedPlace.getBusiness() != null) {
            addNewPlaceFragment.isCompanySwitch.setChecked(editedPlace.getBusiness());
        }
        addNewPlaceFragment.rootView.findViewById(R.id.category_close).setVisibility(View.GONE);
        addNewPlaceFragment.rootView.findViewById(R.id.filter_category).setVisibility(View.VISIBLE);
        // Category stays null when no type matches, skipping the filter refresh, labels and tint.
        if ((addNewPlaceFragment.category = Utils.getCategoryFromType(editedPlace.getTypes())) != null) {
            addNewPlaceFragment.updateExternalLinksVisibility();
            addNewPlaceFragment.categoriesText.setText(addNewPlaceFragment.category.getKey());
            addNewPlaceFragment.categoryNameText.setText(addNewPlaceFragment.category.getName());
            // The stored colour is prefixed with "#" for Color.parseColor, which throws
            // IllegalArgumentException on an unparseable value.
            addNewPlaceFragment.rootView.findViewById(R.id.filter_category)
                    .setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(StringBuilders.startingWith("#")
                    .append(addNewPlaceFragment.category.getBackground_color()).toString())));
        }
        // Hidden whether or not a category was found.
        addNewPlaceFragment.categoriesText.setVisibility(View.GONE);
        // Without wifi details the name and password inputs keep their previous text.
        if (editedPlace.getWifi() != null) {
            addNewPlaceFragment.wifiNameInput.setText(editedPlace.getWifi().getName());
            addNewPlaceFragment.wifiPasswordInput.setText(editedPlace.getWifi().getPassword());
        }
        ProgressBar progressBar = (ProgressBar) addNewPlaceFragment.rootView.findViewById(R.id.progress);
        Image image = editedPlace.getImage();
        if (image != null) {
            // The placeholder is hidden before loading; PlaceImageListener also receives the
            // progress bar and image.
            addNewPlaceFragment.imageIcon.setVisibility(View.GONE);
            GlideApp.with(addNewPlaceFragment.getActivity()).load(image.getUrl()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .listener(new PlaceImageListener(addNewPlaceFragment, progressBar, image)).into(addNewPlaceFragment.imageHolder);
        } else {
            // No image: show the initials of the place name instead
            progressBar.setVisibility(View.GONE);
            addNewPlaceFragment.titleHolder.setVisibility(View.VISIBLE);
            addNewPlaceFragment.titleHolder.setText(Utils.firstCharOfWords(editedPlace.getName()));
            // Without a category the initials keep their existing background colour.
            if (addNewPlaceFragment.category != null) {
                addNewPlaceFragment.titleHolder.setBackgroundColor(Color.parseColor(StringBuilders.startingWith("#")
                        .append(addNewPlaceFragment.category.getBackground_color()).toString()));
            }
        }
        // Analytics run only after the form is filled, using the fetched place.
        Bundle place = BundleParameters.getPlace(addNewPlaceFragment.place);
        FirebaseAppAnalytics.logEvent(this.fragment.getActivity(), "place_modification", place);
        Bundle all = BundleParameters.getAll(addNewPlaceFragment.place, "place_edition");
        FirebaseAppAnalytics.logEvent(this.fragment.getActivity(), "scene_view", all);
    }

    @Override // com.landador.app.requests.DataObjectListener
    public void onError(String s) {
        // The form keeps whatever it showed before the request.
        Timber.e(s, new Object[0]);
        UtilsView.disableLoader(this.fragment.rootView);
    }
}
