/*
 * Fills the edit-place form once an existing place has loaded. On success it stores the place on
 * the fragment, hides the loader, and sets the form fields, switches, category badge and image
 * area from it, then logs two analytics events. On error it logs the message and hides the loader.
 * It reads and writes the fragment's public fields directly, so those views must exist before a
 * response arrives.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Color;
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

public class PlaceDetailsListener implements DataObjectListener {
    public final AddNewPlaceFragment fragment;

    public PlaceDetailsListener(AddNewPlaceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        PlaceDetail placeDetail = (PlaceDetail) objectToInflate;
        // The fragment's place is set first because the analytics events at the end read it from
        // the fragment.
        fragment.place = placeDetail.getPlace();
        UtilsView.disableLoader(this.fragment.rootView);
        Place editedPlace = fragment.place;
        fragment.placeNameInput.setText(editedPlace.getName());
        fragment.addressText.setText(editedPlace.getAddress());
        fragment.phoneInput.setText(editedPlace.getPhone());
        fragment.emailInput.setText(editedPlace.getEmail());
        fragment.siteInput.setText(editedPlace.getWebsite());
        fragment.aboutInput.setText(editedPlace.getAbout());
        // Null flags leave the switches as they are; the public switch is the inverse of the
        // private flag, so private true turns public off.
        if (editedPlace.getPrivate() != null) {
            fragment.isPublicSwitch.setChecked(!editedPlace.getPrivate());
        }
        if (editedPlace.getBusiness() != null) {
            fragment.isCompanySwitch.setChecked(editedPlace.getBusiness());
        }
        fragment.rootView.findViewById(R.id.category_close).setVisibility(View.GONE);
        fragment.rootView.findViewById(R.id.filter_category).setVisibility(View.VISIBLE);
        // The category is assigned even when null, so a place with no matching type clears any
        // earlier category; only a match updates link visibility, labels and tint.
        if ((fragment.category = Utils.getCategoryFromType(editedPlace.getTypes())) != null) {
            fragment.updateExternalLinksVisibility();
            fragment.categoriesText.setText(fragment.category.getKey());
            fragment.categoryNameText.setText(fragment.category.getName());
            // The stored colour is prefixed with a hash before parsing, so a value such as 1A2B3C
            // becomes #1A2B3C.
            fragment.rootView.findViewById(R.id.filter_category)
                    .setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(StringBuilders.startingWith("#")
                    .append(fragment.category.getBackground_color()).toString())));
        }
        // The categories label ends up hidden in every case, even after being given the category
        // key.
        fragment.categoriesText.setVisibility(View.GONE);
        if (editedPlace.getWifi() != null) {
            fragment.wifiNameInput.setText(editedPlace.getWifi().getName());
            fragment.wifiPasswordInput.setText(editedPlace.getWifi().getPassword());
        }
        ProgressBar progressBar = fragment.rootView.findViewById(R.id.progress);
        Image image = editedPlace.getImage();
        if (image != null) {
            fragment.imageIcon.setVisibility(View.GONE);
            // The placeholder icon is hidden, and Glide loads the URL into the image holder, with
            // the progress bar and image passed to PlaceImageListener for the load outcome.
            GlideApp.with(fragment.getActivity()).load(image.getUrl()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .listener(new PlaceImageListener(fragment, progressBar, image)).into(fragment.imageHolder);
        } else {
            // No image: show the initials of the place name instead
            progressBar.setVisibility(View.GONE);
            fragment.titleHolder.setVisibility(View.VISIBLE);
            fragment.titleHolder.setText(Utils.firstCharOfWords(editedPlace.getName()));
            // Without a category the initials keep their current background.
            if (fragment.category != null) {
                fragment.titleHolder.setBackgroundColor(Color.parseColor(StringBuilders.startingWith("#")
                        .append(fragment.category.getBackground_color()).toString()));
            }
        }
        FirebaseAppAnalytics.logEvent(this.fragment.getActivity(), "place_modification", BundleParameters.getPlace(fragment.place));
        FirebaseAppAnalytics.logEvent(this.fragment.getActivity(), "scene_view", BundleParameters.getAll(fragment.place, "place_edition"));
    }

    @Override
    public void onError(String errorMessage) {
        Timber.e(errorMessage);
        UtilsView.disableLoader(this.fragment.rootView);
    }
}
