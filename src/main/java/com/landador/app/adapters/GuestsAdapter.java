/*
 * Shows an event's guests as rows with an avatar, a name and an icon for their reply. getView
 * recycles rows through GuestHolder and loads the avatar with Glide in a circle crop, falling back
 * to a text badge if the load fails. It then picks the state icon and its tint from the user's
 * status string.
 */
package com.landador.app.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Image;
import com.landador.app.beans.Metadata;
import com.landador.app.beans.User;
import com.landador.app.utils.Utils;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

public class GuestsAdapter extends BaseAdapter {

    public MainActivity activity;
    public List<User> users;

    public GuestsAdapter(MainActivity activity, List<User> users) {
        this.activity = activity;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so the adapter gives no access to its guests by
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View itemView = convertView;
        final GuestHolder holder;
        // A new row is inflated only when nothing is recycled; otherwise the holder stored in the
        // tag is reused.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            itemView = inflater.inflate(R.layout.guest_item, null);
            holder = new GuestHolder(itemView);
            itemView.setTag(holder);
        } else {
            holder = (GuestHolder) itemView.getTag();
        }
        final User user = users.get(position);
        holder.name.setText(user.getUsername());
        final Image image = user.getImage();
        // Effectively final alias of the holder for use inside the anonymous listener.
        final GuestHolder holderRef = holder;
        // A recycled row may still show the letter of an earlier guest whose avatar failed.
        holder.letter.setVisibility(View.GONE);
        holder.picture.setVisibility(View.VISIBLE);
        // The request is tied to the picture view's context; the avatar is cropped to a circle
        // before it is set.
        GlideApp.with(holder.picture.getContext()).load(image.getUrl())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure the letter badge is shown, and the picture is made INVISIBLE,
                        // which unlike GONE keeps its space in the layout.
                        holderRef.letter.setVisibility(View.VISIBLE);
                        holderRef.picture.setVisibility(View.INVISIBLE);
                        Metadata metadata = image.getMetadata();
                        // The metadata name is preferred; otherwise firstCharOfWords builds the
                        // badge from the username.
                        if (metadata != null) {
                            holderRef.letter.setText(metadata.getName());
                        } else {
                            holderRef.letter.setText(Utils.firstCharOfWords(user.getUsername()));
                        }
                        // False lets Glide still apply its own error handling to the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .apply(RequestOptions.circleCropTransform())
                .into(holder.picture);
        // Status is matched ignoring case, so "Going" or "NOTGOING" also match. going gets a check
        // in the primary colour, notGoing a cross in the dark primary colour, and pending a
        // question mark in the icon colour. Any other status leaves the state view unchanged.
        // getStatus must not return null, since equalsIgnoreCase is called on it.
        if (user.getStatus().equalsIgnoreCase("going")) {
            GlideApp.with(holder.state.getContext())
                    .load(R.drawable.check_circle)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(holder.state);
            // SRC_IN keeps the icon's shape from its alpha but paints it in the given colour.
            holder.state.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        } else if (user.getStatus().equalsIgnoreCase("notGoing")) {
            GlideApp.with(holder.state.getContext())
                    .load(R.drawable.cross_circle)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(holder.state);
            holder.state.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
        } else if (user.getStatus().equalsIgnoreCase("pending")) {
            GlideApp.with(holder.state.getContext())
                    .load(R.drawable.question_circle)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(holder.state);
            holder.state.setColorFilter(ContextCompat.getColor(activity, R.color.color_icon), PorterDuff.Mode.SRC_IN);
        }
        return itemView;
    }


    /**
     * Caches the picture, name, letter and state views of a guest row, found once at inflation.
     */
    public static class GuestHolder {
        public ImageView picture;
        public TextView name, letter;
        public ImageView state;


        public GuestHolder(View view) {
            this.name = view.findViewById(R.id.guest_name);
            this.letter = view.findViewById(R.id.guest_letter);
            this.picture = view.findViewById(R.id.guest_picture);
            this.state = view.findViewById(R.id.guest_state);
        }
    }
}
