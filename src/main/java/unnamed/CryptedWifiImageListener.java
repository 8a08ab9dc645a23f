/*
 * Request listener attached to the popup's place picture load. Both callbacks only adjust the
 * popup's views and return false, so Glide itself still puts the loaded picture or the error
 * drawable into the target.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Glide listener for the place picture of the encrypted Wi-Fi popup. Either way the popup's progress
 * bar is hidden; on failure the request's error drawable takes the picture's place.
 */
public class CryptedWifiImageListener implements RequestListener<Drawable> {

    public final MainActivity activity;
    public final View popupLayout;
    /**
     * popupLayout holds the progress bar, looked up by id on each callback; imageView is the
     * picture view made visible on success.
     */
    public final ImageView imageView;

    public CryptedWifiImageListener(MainActivity activity, View popupLayout, ImageView imageView) {
        this.activity = activity;
        this.popupLayout = popupLayout;
        this.imageView = imageView;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        popupLayout.findViewById(R.id.progress).setVisibility(View.GONE);
        // False lets Glide put the error drawable into the image view.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        popupLayout.findViewById(R.id.progress).setVisibility(View.GONE);
        // The image view is shown only here; on failure its visibility stays as the popup set it.
        imageView.setVisibility(View.VISIBLE);
        // False hands the loaded drawable to Glide, which sets it into the target.
        return false;
    }
}
