/*
 * Fills a list of event rows from a list of Event beans, one row layout per event. getView reuses
 * a recycled row through the EventHolder kept in its tag. It writes the name and the formatted
 * start date and time, shows or hides a lock mark for private events, and loads the event picture
 * with Glide, hiding the spinner when the load ends either way. Tapping a row builds the arguments
 * for an EventDetailFragment, including this list's mode, and hands it to the Application to show
 * in the fragment container.
 */
package com.landador.app.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Category;
import com.landador.app.beans.Event;
import com.landador.app.beans.Image;
import com.landador.app.enums.EventMode;
import com.landador.app.fragments.events.EventDetailFragment;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsDate;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

public class EventsAdapter extends BaseAdapter {


    /**
     * Passed to the detail screen under "eventType" when a row is tapped.
     */
    public EventMode mode;
    public MainActivity activity;
    /**
     * The list passed to the constructor, held by reference and read directly by getCount, getItem
     * and getView.
     */
    public List<Event> events;
    /**
     * Caches the three views of a row, found once at inflation, so a recycled row skips the
     * findViewById lookups.
     */
    public static class EventHolder{
        public ImageView picture;
        public TextView name;
        public TextView address;
        public EventHolder(@NonNull View view) {
            this.address = view.findViewById(R.id.address);
            this.name = view.findViewById(R.id.name);
            this.picture = view.findViewById(R.id.picture);
        }

    }
    public EventsAdapter(MainActivity activity, List<Event> events, EventMode mode) {
        this.activity = activity;
        this.events = events;
        this.mode = mode;
    }
    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Event getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for every position, so rows are told apart by position, not by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View itemView = convertView;
        final EventHolder holder;
        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder is stored in the tag for later calls to fetch back.
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            itemView = inflater.inflate(R.layout.recycler_view_item_place, null);
            holder = new EventHolder(itemView);
            itemView.setTag(holder);
        }else {
            holder = (EventHolder) itemView.getTag();
        }
        Event event = events.get(position);
        holder.name.setText(event.getName());
        String date = UtilsDate.formateDate(event.getStartDate());
        String time = UtilsDate.formateTime(event.getStartDate());
        // The text is set only when both parts are non-empty; otherwise the address view is left
        // with whatever text it already holds.
        if(!date.isEmpty() && !time.isEmpty()){
            holder.address.setText(date+" - "+time);
        }
        // Not cached in the holder, so it is looked up on each bind and captured for the Glide
        // callbacks.
        final ProgressBar progressBar = itemView.findViewById(R.id.progress);
        // Effectively final copy of itemView, so the anonymous listener can reach this row's
        // views.
        View finalItemView = itemView;
        // getPrivate returns a Boolean that may be null, and null counts as not private. Both
        // branches set the visibility, so a recycled row never keeps the lock of an earlier event.
        if (event.getPrivate() != null && event.getPrivate()){
            itemView.findViewById(R.id.lock_place_list).setVisibility(View.VISIBLE);
        }else{
            itemView.findViewById(R.id.lock_place_list).setVisibility(View.GONE);
        }
        final Image image = event.getImage();
        // Loads the image URL into the holder's picture with automatic disk caching; the listener
        // only adjusts the spinner and the placeholder background.
        GlideApp.with(activity).load(image.getUrl())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure the spinner is hidden and the placeholder background takes
                        // the category colour, with "#" prepended to form the string that
                        // Color.parseColor reads.
                        progressBar.setVisibility(View.GONE);
                        // An event without a place takes the default category.
                        final Category category =Utils.getCategoryFromType(event.getPlace() != null ? event.getPlace().getTypes() : null);
                        finalItemView.findViewById(R.id.picture_place_holder).setBackgroundColor(Color.parseColor("#"+category.getBackground_color()));
                        // Returning false lets Glide go on with its own error handling for the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide set the drawable into the picture as usual.
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(holder.picture);
        // The listener is replaced on every bind, so a recycled row opens the event it now shows,
        // which the lambda captures.
        itemView.findViewById(R.id.open_place).setOnClickListener(v -> {
            Bundle b = new Bundle();
            Fragment fragment = new EventDetailFragment();
            b.putSerializable("eventType",mode);
            b.putString("id_event", event.getId());
            b.putString("status", event.getStatus());
            fragment.setArguments(b);
            ((Application) activity.getApplication()).setRightFragment(activity, fragment, R.id.fragment_container);
        });
        // The close control is hidden for every row of this list.
        itemView.findViewById(R.id.category_close).setVisibility(View.GONE);

        // The label is set only when the event has a place; otherwise it keeps its earlier text.
        if(event.getPlace()!=null) {
            ((TextView) itemView.findViewById(R.id.category_name)).setText(event.getPlace().getName());
        }
        return itemView;
    }
}
