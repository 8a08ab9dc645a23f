/*
 * Binds a list of Post beans to post rows, reusing each inflated row through a PostViewHolder kept
 * as its tag. For each post it sets the text, the poster's name and, on API 26 and above, the time
 * since creation, then loads the poster's avatar and the post image through Glide. A failed avatar
 * load is replaced by a letter view, and the progress view is hidden however the post image load
 * ends. The menu button opens either an owner menu or the menu for other people's posts. Report
 * goes to the shared ReportPopUp with the post id and parentId; delete goes through confirmDelete
 * to deletePost, which removes the post from the list only after the repository answers.
 */
package com.landador.app.adapters;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Image;
import com.landador.app.beans.Metadata;
import com.landador.app.beans.Post;
import com.landador.app.beans.User;
import com.landador.app.repositories.posts.PostsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.ReportPopUp;
import com.landador.app.utils.TimeAgo;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import timber.log.Timber;

public class PostsAdapter extends BaseAdapter {

    /**
     * Held by reference, so deletePost removes posts from the caller's own list.
     */
    public List<Post> posts;
    public MainActivity activity;
    public TimeAgo timeAgo;
    /**
     * A single popup and repository serve every row of this adapter.
     */
    public ReportPopUp reportPopUp;
    public PostsRepository repository;
    /**
     * Passed to the report popup next to each post's id.
     */
    public String parentId;


    public PostsAdapter(MainActivity activity, List<Post> posts, String parentId) {
        this.activity = activity;
        this.posts = posts;
        this.parentId = parentId;
        this.timeAgo = new TimeAgo(activity);
        this.reportPopUp = new ReportPopUp();
        this.repository = new PostsRepository(activity);
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
//using viewholder pattern to avoid heavy findViewbyId
        PostViewHolder holder;

        if (v == null) {

            LayoutInflater li = LayoutInflater.from(this.activity);
            v = li.inflate(R.layout.item_post, null);

            holder = new PostViewHolder(v);

            //setting the holder as view tag
            v.setTag(holder);

        } else {
            holder = (PostViewHolder) v.getTag();
        }

        Post post = posts.get(i);

        if (post != null) {

            holder.body.setText(post.getText());

            User poster = post.getPoster();
            // Without a poster, the name, time and avatar are left unchanged, and the menu is the
            // one for posts of others.
            if (poster != null) {
                holder.user.setText(poster.getUsername());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    holder.timeAgo.setText(timeAgo.timeAgo(post.getCreatedAt()));
                }

                // The poster's Image is used without a null check, so every poster must have one.
                Image image = poster.getImage();

                // Reset because the failure path below hides the avatar view.
                holder.picture.setVisibility(View.VISIBLE);
                GlideApp.with(holder.picture.getContext()).load(image.getUrl()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).listener(new RequestListener() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {

                        // The avatar is swapped for the letter view, which shows the metadata name
                        // when there is one and otherwise Utils.firstCharOfWords of the username.
                        holder.picture.setVisibility(View.GONE);
                        holder.letter.setVisibility(View.VISIBLE);

                        Metadata meta = image.getMetadata();
                        if (meta != null) {

                            holder.letter.setText(meta.getName());
                        } else {
                            holder.letter.setText(Utils.firstCharOfWords(poster.getUsername()));
                        }

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {

                        // The letter view is hidden only here, so until the avatar arrives a
                        // recycled row can still show the letter set for an earlier post.
                        holder.letter.setVisibility(View.GONE);
                        return false;
                    }
                }).apply(RequestOptions.circleCropTransform()).into(holder.picture);
            }

            // Every non-null post must carry an Image, since its URL is read without a check.
            String path = post.getImage().getUrl();
            holder.image.setVisibility(View.VISIBLE);

            // v is reassigned above, so Java does not let the anonymous listener capture it; this
            // effectively final copy is used instead.
            View itemView = v;
            GlideApp.with(holder.image.getContext()).load(path).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).listener(new RequestListener() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {

                    // On failure both the progress view and the image view are hidden, leaving no
                    // empty image space.
                    itemView.findViewById(R.id.progress).setVisibility(View.GONE);
                    holder.image.setVisibility(View.GONE);

                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    itemView.findViewById(R.id.progress).setVisibility(View.GONE);
                    holder.image.setVisibility(View.VISIBLE);

                    return false;
                }
            }).into(holder.image);

            // Rebound on every bind so the menu acts on the post now in this row.
            holder.menu.setOnClickListener(view -> {

                PopupMenu popupMenu;

                // Without a poster the owner check is skipped and the menu for other posts is
                // used.
                if(poster != null && Utils.isOwner(poster.getId(), activity))
                {
                    popupMenu = UtilsView.showMenu(view, activity, R.menu.menu_post_event_detail);}
                else
                {
                    popupMenu = UtilsView.showMenu(view, activity, R.menu.menu_post_followed_place);

                }

                // Returning true marks report and delete as handled; cancel and unknown items fall
                // through to return false.
                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {

                        case R.id.report:
                            // The content type string "post" goes with the post id and parentId.
                            reportPopUp.showPopupWindow(view, post.getId(), parentId, "post", activity);
                            popupMenu.dismiss();


                            return true;
                        case R.id.cancel:
                            popupMenu.dismiss();
                            break;

                        case R.id.delete:

                            // Deletion waits for confirmation. The position was captured when the
                            // row was bound; the post is removed by its id.
                            confirmDelete(post.getId(), i);
                            popupMenu.dismiss();

                            return true;

                        default:
                            break;
                    }

                    return false;

                });

            });

        }

        return v;
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so only yes or no closes it.
     */
    public final void confirmDelete(String id, int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.delete_post);
        builder.setMessage(R.string.delete_post_question);
        // Yes runs deletePost with the same id and position; no only closes the dialog.
        builder.setCancelable(false)
                .setPositiveButton(R.string.yes, (dialogInterface, i) -> deletePost(id,position))
                .setNegativeButton(R.string.no, (dialogInterface, i) -> dialogInterface.cancel());

        builder.show();
    }

    /**
     * The post is removed locally only after the server confirms, by its id, since the list may
     * have changed since position was captured.
     */
    public final void deletePost(String id, int position) {

        // The request is sent at once; the list changes only in onResponse.
        this.repository.delete(id, new DataObjectListener() {
            @Override
            public void onError(String message) {

                // On error the failure is only logged and the post stays in the list.
                Timber.e(message);

            }

            @Override
            public void onResponse(Object object) {

                // The response must be a String or this cast throws ClassCastException; it is used
                // only for the log line.
                String deleted = (String) object;
                activity.runOnUiThread(() -> {

                    // Removal matches by id and skips null entries; e.g. with posts A, B, C and
                    // B's id, the list becomes A, C even if B had moved since the row was bound.
                    posts.removeIf(post -> post != null && id.equals(post.getId()));
                    // Redraws the list from the updated posts.
                    notifyDataSetChanged();

                });

                Timber.d("Post deleted %s", deleted);

            }
        });

    }

    /**
     * Caches the seven row views looked up once at inflation.
     */
    public static class PostViewHolder {

        public TextView body;
        public ImageView picture;
        public TextView letter;
        public TextView user;
        public TextView timeAgo;
        public ImageView menu;
        public ImageView image;

        public PostViewHolder(@NonNull View view) {

            this.body = view.findViewById(R.id.post_body);
            this.picture = view.findViewById(R.id.post_picture);
            this.letter = view.findViewById(R.id.post_letter);
            this.user = view.findViewById(R.id.post_user);
            this.timeAgo = view.findViewById(R.id.post_time_ago);
            this.menu = view.findViewById(R.id.post_menu);
            this.image = view.findViewById(R.id.post_image);

        }

    }
}
