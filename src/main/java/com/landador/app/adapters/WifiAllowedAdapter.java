/*
 * Lists the users who hold Wi-Fi access for the place of a WifiListFragment and lets the owner
 * revoke that access. getView binds a row with an avatar or initials and hooks the delete button
 * to removeAccess. removeAccess calls the fragment's wifiRepository with its placeId and, once the
 * server answers, drops the user, redraws the list and rebuilds the enclosing page fragment.
 */
package com.landador.app.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.beans.Image;
import com.landador.app.beans.Metadata;
import com.landador.app.beans.User;
import com.landador.app.fragments.wifi.WifiListFragment;
import com.landador.app.requests.DataObjectListener;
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
 * Users granted access to a place's Wi-Fi. The row's delete button revokes the access through
 * WifiRepository. Rows use the friend_item layout.
 */
public class WifiAllowedAdapter extends BaseAdapter {

    /**
     * Source of the activity, the wifiRepository and the placeId used by removeAccess.
     */
    public WifiListFragment fragment;
    /**
     * Changed in place by removeAccess, so the caller's list shrinks too.
     */
    public List<User> users;

    public WifiAllowedAdapter(WifiListFragment fragment, List<User> users) {
        this.fragment = fragment;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        final AllowedHolder holder;
        if (convertView == null) {
            // The fragment's activity is the inflater context, so the fragment must still be
            // attached when rows are built.
            LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
            itemView = inflater.inflate(R.layout.friend_item, null);
            holder = new AllowedHolder(itemView);
            itemView.setTag(holder);
        } else {
            holder = (AllowedHolder) itemView.getTag();
        }
        final User user = users.get(position);
        holder.name.setText(user.getUsername());
        // Reset for recycled rows: a row that fell back to initials for an earlier user shows the
        // picture view again.
        holder.picture.setVisibility(View.VISIBLE);
        holder.letter.setVisibility(View.GONE);
        final Image image = user.getImage();
        final AllowedHolder holderRef = holder;
        // Avatar load with the AUTOMATIC disk cache and a circle crop; the listener swaps in
        // initials when the load fails.
        GlideApp.with(holder.picture.getContext()).load(image.getUrl())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .apply(RequestOptions.circleCropTransform())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Initials take the avatar's place, the metadata name first.
                        holderRef.picture.setVisibility(View.INVISIBLE);
                        holderRef.letter.setVisibility(View.VISIBLE);
                        Metadata metadata = image.getMetadata();
                        if (metadata != null) {
                            holderRef.letter.setText(metadata.getName());
                        } else {
                            holderRef.letter.setText(Utils.firstCharOfWords(user.getUsername()));
                        }
                        // Returning false lets Glide still apply its own failure handling to the
                        // ImageView.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide set the loaded drawable itself.
                        return false;
                    }
                })
                .into(holder.picture);
        // The listener is reset on every bind, so a recycled row revokes the user it shows.
        holder.remove.setOnClickListener(v -> removeAccess(user));
        return itemView;
    }

    /**
     * DELETE hotspot/{placeId}/allowed with id = the user. On success the user leaves the list and
     * the page fragment, found by its "WifiPageFragment" tag, is refreshed. Errors are only logged.
     */
    public final void removeAccess(User user) {
        // Asynchronous: the row stays in the list until the server answers, and a second tap in
        // the meantime sends a second request.
        fragment.wifiRepository.remove(fragment.placeId, user.getId(), new DataObjectListener<String>() {
            @Override
            public void onResponse(String message) {
                Timber.d(message);
                // List.remove(Object) matches with equals and takes out the first match.
                users.remove(user);
                // Redraws before the activity check, so the list updates even when the page
                // refresh is skipped.
                notifyDataSetChanged();
                FragmentActivity activity = fragment.getActivity();
                // The fragment may have been detached while the request was in flight; in that
                // case only the list is updated.
                if (activity == null) return;
                Fragment page = activity.getSupportFragmentManager().findFragmentByTag("WifiPageFragment");
                // If no fragment carries the page tag, the refresh is skipped without notice.
                if (page != null) ((Application) activity.getApplication()).refreshFragment(activity, page);
            }

            @Override
            public void onError(String message) {
                Timber.e(message);
            }
        });
    }

    /**
     * Holds the child views of a friend_item row; remove is the delete button's ImageView.
     */
    public static class AllowedHolder {
        public ImageView picture, remove;
        public TextView name, letter;

        public AllowedHolder(View view) {
            this.name = view.findViewById(R.id.friend_name);
            this.letter = view.findViewById(R.id.friend_letter);
            this.picture = view.findViewById(R.id.friend_picture);
            this.remove = view.findViewById(R.id.friend_delete);
        }
    }
}
