/*
 * Glide listener with two modes, chosen by the constructor. List-row mode sets adapter, row,
 * position and category; form mode sets fragment, progressBar and image; the rest stay null or 0.
 * Each callback tests adapter for null to pick the mode. In list mode a failure hands the row back
 * to PlacesAdapter.rebindPlaceView; in form mode it fills the fragment's titleHolder itself.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.landador.app.R;
import com.landador.app.adapters.PlacesAdapter;
import com.landador.app.beans.Category;
import com.landador.app.beans.Image;
import com.landador.app.beans.Metadata;
import com.landador.app.fragments.places.AddNewPlaceFragment;
import com.landador.app.utils.Utils;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Glide listener for a place picture, for two callers. In a PlacesAdapter row a failure falls back
 * to the row's placeholder (initials on the category colour); in the edit form of
 * AddNewPlaceFragment a failure shows the title block in place of the picture.
 */
public class PlaceImageListener implements RequestListener<Drawable> {

    public final PlacesAdapter adapter;
    public final View row;
    /**
     * Adapter position of the row, used to rebind the same item on failure; 0 in form mode.
     */
    public final int position;
    public final Category category;
    public final AddNewPlaceFragment fragment;
    public final ProgressBar progressBar;
    public final Image image;

    public PlaceImageListener(PlacesAdapter adapter, View row, int position, Category category) {
        this.adapter = adapter;
        this.row = row;
        this.position = position;
        this.category = category;
        this.fragment = null;
        this.progressBar = null;
        this.image = null;
    }

    /**
     * In form mode the colour comes from fragment.category, not from this listener's category
     * field, which stays null.
     */
    public PlaceImageListener(AddNewPlaceFragment fragment, ProgressBar progressBar, Image image) {
        this.adapter = null;
        this.row = null;
        this.position = 0;
        this.category = null;
        this.fragment = fragment;
        this.progressBar = progressBar;
        this.image = image;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        if (adapter != null) {
            // rebindPlaceView is static and takes the adapter, row and position, so the failed row
            // is redrawn by the adapter's own code.
            PlacesAdapter.rebindPlaceView(adapter, row, position);
        } else {
            progressBar.setVisibility(View.GONE);
            fragment.titleHolder.setVisibility(View.VISIBLE);
            // The metadata name is used when present, otherwise the initials of the place name.
            Metadata metadata = image.getMetadata();
            // image must be non-null in form mode, because its metadata is read without a check.
            if (metadata != null) {
                fragment.titleHolder.setText(metadata.getName());
            } else {
                fragment.titleHolder.setText(Utils.firstCharOfWords(fragment.place.getName()));
            }
            // Without a category the title block keeps its background colour.
            if (fragment.category != null) {
                // The stored colour has no "#", so one is prefixed; Color.parseColor throws
                // IllegalArgumentException for a value it cannot parse.
                fragment.titleHolder.setBackgroundColor(Color.parseColor("#" + fragment.category.getBackground_color()));
            }
        }
        // False lets Glide hand the failure to the target as usual.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        if (adapter != null) {
            // The listener holds no reference to the row's progress view, so it is looked up by
            // id.
            row.findViewById(R.id.progress).setVisibility(View.GONE);
            // A recycled row may still show the initials of a place without a picture.
            row.findViewById(R.id.tilte_place_holder).setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        // False lets Glide deliver the drawable to the target normally.
        return false;
    }
}
