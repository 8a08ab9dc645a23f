/*
 * A RecyclerView adapter for place notifications that adds one trailing row used as a load-more
 * spinner. Positions from 0 to size minus 1 bind NotifPlace rows with title, body, relative time
 * and a place picture with a fallback. Position size binds the LoadMoreViewHolder, whose container
 * is hidden after hideProgressBar(true). Row taps go to the optional ItemClickListener with the
 * adapter position. removeItem and restoreItem change the shared list and notify that exact
 * position, so an item can be put back at its former index.
 */
package com.landador.app.adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Category;
import com.landador.app.beans.Image;
import com.landador.app.beans.Metadata;
import com.landador.app.beans.NotifPlace;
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

public class NotificationPlaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<NotifPlace> notifPlaces;
    public MainActivity activity;
    public LayoutInflater inflater;
    public TimeAgo timeAgo;
    /**
     * When true, binding sets the footer container to GONE; binding only ever hides the container
     * and never sets it back to visible.
     */
    public boolean progressBarHidden = false;
    /**
     * Optional; while it is null, taps on rows are ignored.
     */
    public ItemClickListener itemClickListener;

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView image;
        public TextView title, body, timeAgoView, emptyPicture;
        public RelativeLayout viewForeground;

        public MyViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            body = view.findViewById(R.id.body);
            timeAgoView = view.findViewById(R.id.time_ago_mssg);
            emptyPicture = view.findViewById(R.id.empty_picture);
            viewForeground = view.findViewById(R.id.view_foreground);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it reflects removals made since binding;
            // RecyclerView can report NO_POSITION (-1) while a change is still pending.
            if(itemClickListener != null) itemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    public class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public LinearLayout container;

        public LoadMoreViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progress_more);
            container = view.findViewById(R.id.container_load_more);
        }
    }

    public NotificationPlaceAdapter(MainActivity activity, List<NotifPlace> notifPlaces) {
        inflater = LayoutInflater.from(activity);
        this.notifPlaces = notifPlaces;
        this.activity = activity;
        timeAgo = new TimeAgo(activity);
    }

    @Override
    public int getItemCount() {
        // One more than the list size for the footer; for example, 3 notifications give 4 items,
        // and position 3 is the load-more row.
        return notifPlaces.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Other positions get the default type 0 from super, which onCreateViewHolder maps to a
        // notification row.
        if (position == notifPlaces.size()) return 1; // setup the LoadMore view holder
        return super.getItemViewType(position);
    }

    public void hideProgressBar(boolean b) {
        progressBarHidden = b;
        // A full refresh, so the footer is bound again with the new flag.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyViewHolder) {

            MyViewHolder viewHolder = (MyViewHolder) holder;
            NotifPlace notifPlace = notifPlaces.get(position);

            viewHolder.title.setText(notifPlace.getTitle());
            viewHolder.body.setText(notifPlace.getBody());

            // Without a place no image request is made, and emptyPicture is left as it was.
            if (notifPlace.getPlace() != null) {
                Category category = Utils.getCategoryFromType(notifPlace.getPlace().getTypes());
                Image image = notifPlace.getImage();

                GlideApp
                        .with(activity)
                        .load(image.getUrl())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .apply(RequestOptions.circleCropTransform())
                        .listener(new RequestListener() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                // The metadata dominant colour is parsed as given, with no "#"
                                // added. The fallback uses the "#"-prefixed category colour and
                                // the initials of the place name. Returning false keeps Glide's
                                // normal failure handling.
                                Metadata metadata = image.getMetadata();
                                if (metadata != null) {
                                    viewHolder.emptyPicture.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(metadata.getDominant())));
                                    viewHolder.emptyPicture.setText(metadata.getName());
                                } else {
                                    viewHolder.emptyPicture.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + category.getBackground_color())));
                                    viewHolder.emptyPicture.setText(Utils.firstCharOfWords(notifPlace.getPlace().getName()));
                                }

                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(viewHolder.image);
            }


            // The relative time is set only on API 26 and later; on older versions the view keeps
            // its layout text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                viewHolder.timeAgoView.setText(timeAgo.timeAgo(notifPlace.getCreatedAt()));
        } else if (holder instanceof LoadMoreViewHolder) {
            LoadMoreViewHolder loadMoreHolder = (LoadMoreViewHolder) holder;
            // An indeterminate spinner, since the load-more row shows no progress amount.
            loadMoreHolder.progressBar.setIndeterminate(true);
            if (progressBarHidden) loadMoreHolder.container.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 gives a notification row and type 1 gives the footer; any other type returns
        // null.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.message_item, parent, false);
            return new MyViewHolder(view);
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.load_more_view, parent, false);
            return new LoadMoreViewHolder(view);
        }

        return null;
    }

    public void removeItem(int position) {
        // The position must be below notifPlaces.size(), because the footer position is not in the
        // list.
        notifPlaces.remove(position);
        // notify the item removed by position
        notifyItemRemoved(position);
    }

    public void restoreItem(NotifPlace notifPlace, int position) {
        // The position may be from 0 to the list size, so an item can be reinserted before the
        // footer.
        notifPlaces.add(position, notifPlace);
        // notify item added by position
        notifyItemInserted(position);
    }

    /**
     * Called with the tapped row's view and its adapter position at the time of the click.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
