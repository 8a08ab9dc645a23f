/*
 * Glide listener whose mode is fixed by the constructor used. The place-detail constructor sets
 * owner, image and category and leaves fragment null; the event-form one does the opposite. Both
 * callbacks test owner for null to pick the branch, so exactly one of owner and fragment is
 * non-null. Each returns false, so Glide still applies the result or error to the target.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.landador.app.R;
import com.landador.app.beans.Category;
import com.landador.app.beans.Image;
import com.landador.app.beans.Metadata;
import com.landador.app.fragments.events.AddNewEventFragment;
import com.landador.app.fragments.places.PlaceDetailFragment;
import com.landador.app.utils.Utils;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Glide listener for two callers. For the place detail header a failure shows the placeholder with
 * the metadata name or the place initials on the category colour, as the no-picture branch does;
 * for the camera icon of the new-event form it only hides the progress bar.
 */
public class ImageLoadListener implements RequestListener<Drawable> {

    /**
     * Non-null only in place-detail mode; image and category are then read on failure.
     */
    public final PlaceDetailFragment owner;
    public final Image image;
    public final Category category;
    public final AddNewEventFragment fragment;

    public ImageLoadListener(PlaceDetailFragment owner, Image image, Category category) {
        this.owner = owner;
        this.image = image;
        this.category = category;
        this.fragment = null;
    }

    public ImageLoadListener(AddNewEventFragment fragment) {
        this.owner = null;
        this.image = null;
        this.category = null;
        this.fragment = fragment;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // A null owner means the event-form constructor was used, so fragment is set.
        if (owner != null) {
            owner.progressBar.setVisibility(View.GONE);
            owner.headerView.findViewById(R.id.followed_place_image).setVisibility(View.GONE);
            // The placeholder takes the place of the image view in the header.
            owner.headerView.findViewById(R.id.picture_place_holder).setVisibility(View.VISIBLE);
            // The image passed by the caller must be non-null, because its metadata is read
            // without a check.
            Metadata metadata = image.getMetadata();
            TextView titlePlaceHolder = owner.headerView.findViewById(R.id.tilte_place_holder);
            if (metadata != null) {
                titlePlaceHolder.setText(metadata.getName());
            } else {
                // Without metadata, the initials of the place name are built by
                // Utils.firstCharOfWords.
                titlePlaceHolder.setText(Utils.firstCharOfWords(owner.place.getName()));
            }
            // The colour is stored without "#".
            owner.headerView.findViewById(R.id.picture_place_holder)
                    .setBackgroundColor(Color.parseColor("#" + category.getBackground_color()));
        } else {
            fragment.progressBar.setVisibility(View.GONE);
        }
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        if (owner != null) {
            // Only the spinner is hidden on success; the header views are left as they were.
            owner.progressBar.setVisibility(View.GONE);
        } else {
            fragment.progressBar.setVisibility(View.GONE);
        }
        return false;
    }
}
