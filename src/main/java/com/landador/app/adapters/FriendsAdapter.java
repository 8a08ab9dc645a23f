/*
 * Shows the user's friends as rows with a round avatar, a name and a delete control. getView
 * recycles rows through FriendHolder and loads the avatar with Glide in a circle crop. If that
 * load fails, it shows a text badge instead, built from the image metadata name or the username's
 * initials. The delete control calls deleteFriend, which asks FriendsRepository to remove the
 * friend. On success, deleteFriend refreshes the FriendsPageFragment found by its tag, so the list
 * is rebuilt from new data.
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

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Image;
import com.landador.app.beans.Metadata;
import com.landador.app.beans.User;
import com.landador.app.fragments.friends.FriendsPageFragment;
import com.landador.app.repositories.friends.FriendsRepository;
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

public class FriendsAdapter extends BaseAdapter {

    public MainActivity activity;
    public List<User> users;
    /**
     * Created in the constructor from the activity and used only by deleteFriend.
     */
    public FriendsRepository repository;

    public FriendsAdapter(MainActivity activity, List<User> users) {
        this.activity = activity;
        this.users = users;
        this.repository = new FriendsRepository(activity);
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
        final FriendHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            itemView = inflater.inflate(R.layout.friend_item, null);
            holder = new FriendHolder(itemView);
            itemView.setTag(holder);
        } else {
            holder = (FriendHolder) itemView.getTag();
        }
        // Final so the Glide callback and the delete lambda capture this row's user.
        final User user = users.get(position);
        holder.name.setText(user.getUsername());
        final Image image = user.getImage();
        // Effectively final alias of the holder for use inside the anonymous listener.
        final FriendHolder holderRef = holder;
        // A reused row may still show the badge of the friend it showed before.
        holder.picture.setVisibility(View.VISIBLE);
        holder.letter.setVisibility(View.GONE);
        // The request is tied to the picture view's context and crops the avatar to a circle.
        GlideApp.with(holder.picture.getContext()).load(image.getUrl())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .apply(RequestOptions.circleCropTransform())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure the picture is hidden with GONE, and the letter badge takes
                        // its place.
                        holderRef.picture.setVisibility(View.GONE);
                        holderRef.letter.setVisibility(View.VISIBLE);
                        Metadata metadata = image.getMetadata();
                        // The metadata name is preferred; otherwise firstCharOfWords builds the
                        // badge from the username.
                        if (metadata != null) {
                            holderRef.letter.setText(metadata.getName());
                        } else {
                            holderRef.letter.setText(Utils.firstCharOfWords(user.getUsername()));
                        }
                        // False lets Glide still handle the error on the target as usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Nothing extra happens on success; false lets Glide set the drawable.
                        return false;
                    }
                })
                .into(holder.picture);
        // Rebound on each bind so a recycled row deletes the user it now shows.
        holder.delete.setOnClickListener(v -> {
            deleteFriend(user.getId());
        });
        return itemView;
    }

    /**
     * Caches the picture, delete, name and letter views of a friend row, found once at inflation.
     */
    public static class FriendHolder {
        public ImageView picture, delete;
        public TextView name, letter;

        public FriendHolder(View view) {
            this.name = view.findViewById(R.id.friend_name);
            this.letter = view.findViewById(R.id.friend_letter);
            this.picture = view.findViewById(R.id.friend_picture);
            this.delete = view.findViewById(R.id.friend_delete);

        }
    }


    /**
     * Deletion runs asynchronously. The adapter's own list is not changed here; the page is only
     * refreshed once the repository answers with success.
     */
    public final void deleteFriend(String id) {
        repository.delete(id, new DataObjectListener() {
            @Override
            public void onError(String message) {
                // Errors are only logged, and the row stays in the list.
                Timber.e(message);
            }

            @Override
            public void onResponse(Object data) {
                // The response must be a String here, or the cast throws.
                Timber.d((String) data);
                // The fragment is looked up by the tag "FriendsPageFragment"; if no fragment is
                // attached under that tag, nothing is refreshed.
                FriendsPageFragment f = (FriendsPageFragment) activity.getSupportFragmentManager().findFragmentByTag("FriendsPageFragment");
                if (f != null) ((Application) activity.getApplication()).refreshFragment(activity, f);
            }
        });
    }
}
