/*
 * Fills the rows of a notification list from a list of Notification beans, reusing each inflated
 * row through a NotificationViewHolder kept as the view's tag. getView resolves the row text,
 * picks the title font from the clicked state and starts a Glide load of the notification image.
 * When there is no image, or the load fails, bindHolder shows a coloured text placeholder instead.
 * Tapping a row first asks markClicked to report the click; once that succeeds, the title switches
 * to the regular font on the UI thread. The tap then opens the first of the event, place or friend
 * targets that is set.
 */
package com.landador.app.adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Image;
import com.landador.app.beans.Metadata;
import com.landador.app.beans.Notification;
import com.landador.app.beans.Picture;
import com.landador.app.repositories.notifications.NotificationsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.TimeAgo;
import com.landador.app.utils.Utils;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import timber.log.Timber;

/**
 * Adapter class for the notification list
 */
public class NotificationsAdapter extends BaseAdapter {
    /**
     * Kept by reference, not copied, so getCount and getView always read the caller's current
     * list.
     */
    public List<Notification> notifications;
    public MainActivity activity;
    /**
     * Created once per adapter; getView only uses it on Android 8.0 (API 26) and above.
     */
    public TimeAgo timeAgo;

    public NotificationsAdapter(MainActivity activity, List<Notification> notifications) {
        this.notifications = notifications;
        this.activity = activity;
        this.timeAgo = new TimeAgo(activity);
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int i) {
        return notifications.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {

        //using viewholder pattern to avoid heavy findViewbyId
        NotificationViewHolder holder;

        if (v == null) {

            LayoutInflater li = LayoutInflater.from(activity);
            v = li.inflate(R.layout.message_item, null);

            holder = new NotificationViewHolder(v);

            // The holder rides on the view's tag so a recycled row, handled in the else branch,
            // skips the findViewById calls.
            v.setTag(holder);

        } else {
            holder = (NotificationViewHolder) v.getTag();
        }

        Notification notif = notifications.get(position);

        // The row text comes from Utils, given the notification body, the application context and
        // the notification arguments.
        String body = Utils.getStringFromResourcesByName(notif.getBody(),activity.getApplicationContext(), notif.getArgs());

        holder.title.setText(body);
        // The body view stays hidden; the resolved text is shown in the title.
        holder.body.setVisibility(View.GONE);
        // Below API 26 the time text is not set at all, so a recycled row keeps its previous text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            holder.timeAgo.setText(timeAgo.timeAgo(notif.getCreatedAt()));
        }

        // Not-yet-clicked notifications get the semibold face and clicked ones the regular face;
        // both fonts are looked up on every bind.
        Typeface tf = ResourcesCompat.getFont(activity, R.font.sf_ui_display_semibold);
        Typeface tf_normal = ResourcesCompat.getFont(activity, R.font.sf_ui_display_regular);
        if (notif.isClicked()) {

            holder.title.setTypeface(tf_normal);
        }
        else
        {
            holder.title.setTypeface(tf);
        }

        // Reset because bindHolder may have hidden the image view when this row was last used.
        holder.image.setVisibility(View.VISIBLE);

        Image image = notif.getImage();

        if (image != null) {
            // Both callbacks return false, so Glide still goes on with its own handling and, on
            // success, puts the circle-cropped image into the view.
            GlideApp.with(activity).load(image.getUrl()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).listener(new RequestListener() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {

                    // On failure the row falls back to the placeholder, using the holder and
                    // position captured at bind time.
                    rebindHolder(NotificationsAdapter.this, holder, position);

                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {

                    holder.image.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the placeholder's space in the layout.
                    holder.emptyPicture.setVisibility(View.INVISIBLE);

                    return false;
                }
            }).apply(RequestOptions.circleCropTransform()).into(holder.image);
        } else {// Without an image the empty picture is displayed

            bindHolder(holder, position);
        }

        // The listener is replaced on every bind so it always acts on the notification now shown
        // in this row.
        holder.foreground.setOnClickListener(view -> {

            // The click report is not awaited; navigation happens at once.
            markClicked(notif.getId(), holder);

            // Targets are checked in the order event, place, friend; a null or empty value counts
            // as unset, and if none is set the tap only marks the notification.
            if (notif.getEvent() != null && !notif.getEvent().isEmpty()) {
                activity.openEventFromNotif(notif.getEvent());

            } else if (notif.getPlace() != null && !notif.getPlace().isEmpty()) {
                activity.openPlaceFromNotif(notif.getPlace(),notif.getType());

            } else if (notif.getFriend() != null && !notif.getFriend().isEmpty()) {

                activity.openFriendFromNotif();
            }

        });

        return v;
    }

    /**
     * Static pass-through to bindHolder, called from the image listener in getView.
     */
    public static void rebindHolder(NotificationsAdapter adapter, NotificationViewHolder holder, int position) {
        adapter.bindHolder(holder, position);
    }

    /**
     * Shows the placeholder picture when the notification has no image or its image could not be loaded
     */
    public final void bindHolder(NotificationViewHolder holder, int position) {

        // Swaps the circular image for the text placeholder before colouring it.
        holder.image.setVisibility(View.INVISIBLE);
        holder.emptyPicture.setVisibility(View.VISIBLE);

        Notification notif = notifications.get(position);
        Image image = notif.getImage();
        Picture picture = notif.getPicture();

        // Metadata colours go to Color.parseColor as they are, while Picture colours get a '#'
        // prefix, e.g. "3366CC" becomes "#3366CC"; parseColor throws IllegalArgumentException for
        // any string it cannot read.
        if (image != null && image.getMetadata() != null) {

            Metadata meta = image.getMetadata();

            holder.emptyPicture.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(meta.getDominant())));
            holder.emptyPicture.setTextColor(Color.parseColor(meta.getContrast()));
            holder.emptyPicture.setText(meta.getName());
        } else {
            // This branch reads the notification's Picture, so one must be present whenever the
            // image or its metadata is missing.
            holder.emptyPicture.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + picture.getBackgroundColor())));
            holder.emptyPicture.setTextColor(Color.parseColor("#" + picture.getForegroundColor()));
            holder.emptyPicture.setText(Utils.firstCharOfWords(picture.getPlaceholderName()));
        }
    }

    public final void markClicked(String id, NotificationViewHolder holder) {

        // A new repository is built for every click.
        NotificationsRepository notificationsRepository = new NotificationsRepository(activity);

        notificationsRepository.clicked(id, new DataObjectListener() {

            @Override
            public void onError(String message) {
                // On error only the log is written, and the title keeps its semibold face.
                Timber.e(message);

            }

            @Override
            public void onResponse(Object object) {

                // The response must be a String or this cast throws ClassCastException.
                Timber.d((String) object);

                // The font change is posted to the UI thread because view changes must run there.
                activity.runOnUiThread(() -> {

                    Typeface tf_normal = ResourcesCompat.getFont(activity, R.font.sf_ui_display_regular);
                    holder.title.setTypeface(tf_normal);
                });

            }
        });
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    public static class NotificationViewHolder {

        public TextView title;
        public ImageView image;
        public TextView body;
        public TextView timeAgo;
        public TextView emptyPicture;
        public RelativeLayout foreground;

        public NotificationViewHolder(@NonNull View view) {

            this.title = view.findViewById(R.id.title);
            this.image = view.findViewById(R.id.image);
            this.body  = view.findViewById(R.id.body);
            this.timeAgo = view.findViewById(R.id.time_ago_mssg);
            this.emptyPicture = view.findViewById(R.id.empty_picture);
            this.foreground = view.findViewById(R.id.view_foreground);

        }

    }
}
