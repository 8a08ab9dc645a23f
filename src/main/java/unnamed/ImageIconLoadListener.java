/*
 * Glide request listener for the new-place form whose two callbacks do the same thing: hide the
 * progress bar passed in, whatever the outcome.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.landador.app.fragments.places.AddNewPlaceFragment;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Glide listener for the camera icon of the new-place form: the progress bar is hidden once the
 * icon (or its error drawable) is shown.
 */
public class ImageIconLoadListener implements RequestListener<Drawable> {

    public final AddNewPlaceFragment fragment;
    public final ProgressBar progressBar;

    public ImageIconLoadListener(AddNewPlaceFragment fragment, ProgressBar progressBar) {
        this.fragment = fragment;
        this.progressBar = progressBar;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        progressBar.setVisibility(View.GONE);
        // Returning false lets Glide go on and set the error drawable on the target.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        progressBar.setVisibility(View.GONE);
        // False leaves Glide to put the loaded drawable on the target itself.
        return false;
    }
}
