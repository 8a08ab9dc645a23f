/*
 * The constructor used picks the mode: the add-event one leaves owner null, the detail one sets
 * it, and both callbacks branch on owner. Each callback returns false, so Glide still updates the
 * target itself.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.landador.app.beans.Category;
import com.landador.app.beans.Event;
import com.landador.app.beans.Image;
import com.landador.app.beans.Metadata;
import com.landador.app.fragments.events.AddNewEventFragment;
import com.landador.app.fragments.events.EventDetailFragment;
import com.landador.app.utils.Utils;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Glide listener for an event image. On failure it shows a coloured title block in place of the
 * image; on success it only hides the progress bar. On the event detail screen, which has no title
 * block, it only hides the given progress bar either way.
 */
public class EventImageListener implements RequestListener {

    public final AddNewEventFragment fragment;
    public final Event event;
    public final Image image;
    public final EventDetailFragment owner;
    public final ProgressBar progressBarImage;

    /**
     * Add-event mode. The callbacks read the fragment's progressBar and titleHolder fields, so
     * these must be set before Glide reports a result.
     */
    public EventImageListener(AddNewEventFragment fragment, Event event, Image image) {
        this.fragment = fragment;
        this.event = event;
        this.image = image;
        this.owner = null;
        this.progressBarImage = null;
    }

    /**
     * Detail mode. The fragment stays null, so owner must be non-null, because the callbacks test
     * owner to choose this mode.
     */
    public EventImageListener(EventDetailFragment owner, ProgressBar progressBarImage, Event event, Image image) {
        this.fragment = null;
        this.event = event;
        this.image = image;
        this.owner = owner;
        this.progressBarImage = progressBarImage;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {

        if (owner != null) {
            progressBarImage.setVisibility(View.GONE);
            return false;
        }

        fragment.progressBar.setVisibility(View.GONE);
        fragment.titleHolder.setVisibility(View.VISIBLE);

        // The colour comes from the category matched to the place's types. The stored value gets a
        // hash prepended, so ff8800 becomes #ff8800 for Color.parseColor, which throws on a string
        // it cannot parse.
        Category category = Utils.getCategoryFromType(event.getPlace().getTypes());
        String colorString = "#" + category.getBackground_color();
        fragment.titleHolder.setBackgroundColor(Color.parseColor(colorString));

        // The title prefers the image metadata name and otherwise falls back to
        // Utils.firstCharOfWords of the event name.
        Metadata metadata = image.getMetadata();
        if (metadata != null) {
            fragment.titleHolder.setText(metadata.getName());
        }

        else fragment.titleHolder.setText(Utils.firstCharOfWords(event.getName()));

        return false;

    }

    /**
     * This hides whichever progress bar belongs to the active mode and leaves the title block
     * untouched.
     */
    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {

        (owner != null ? progressBarImage : fragment.progressBar).setVisibility(View.GONE);

        return false;

    }

}
