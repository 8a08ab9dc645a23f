/*
 * Binds Event beans to rows of the place-item layout for a list tied to a place. getView recycles
 * rows through a PlaceEventHolder stored in the view tag and fills the name, the start date and
 * time, and the private lock. It then loads the event image with Glide, or, when there is no
 * image, shows a text placeholder tinted with the place's category colour. A failed load falls
 * back to the same placeholder, using the image metadata name or the initials of the event name.
 * Tapping a row opens EventDetailFragment with the event id, the privacy flag and, when a mode is
 * set, whether the place is owned or followed.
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
import com.landador.app.beans.Metadata;
import com.landador.app.enums.PlaceMode;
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

public class EventsPlaceAdapter extends BaseAdapter {

    /**
     * May be null, in which case no "eventPlaceType" argument is put in the tap bundle.
     */
    public PlaceMode mode;
    public MainActivity activity;
    public List<Event> events;
    public EventsPlaceAdapter(MainActivity activity, List<Event> events, PlaceMode mode) {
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Starts from the recycled row, if any; a new row is inflated only when convertView is
        // null, and otherwise the holder stored in its tag at inflation is reused.
        View itemView = convertView;
        final PlaceEventHolder holder;
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            itemView = inflater.inflate(R.layout.recycler_view_item_place, null);
            holder = new PlaceEventHolder(itemView);
            itemView.setTag(holder);
        }else {
            holder = (PlaceEventHolder) itemView.getTag();
        }
        // Final so the tap lambda and the Glide callbacks capture this row's event, not the event
        // of a later bind.
        final Event event = events.get(position);
        holder.name.setText(event.getName());
        String date = UtilsDate.formateDate(event.getStartDate());
        String time = UtilsDate.formateTime(event.getStartDate());
        // Both parts must be non-empty for the text to be set; otherwise the address view keeps
        // its current text.
        if(!date.isEmpty() && !time.isEmpty()){
            holder.address.setText(date+" - "+time);
        }
        final ProgressBar progressBar = itemView.findViewById(R.id.progress);
        final View finalItemView = itemView;
        // A null Boolean is treated as not private. Both branches set the visibility, so recycling
        // does not carry the lock over.
        if (event.getPrivate() != null && event.getPrivate()){
            itemView.findViewById(R.id.lock_place_list).setVisibility(View.VISIBLE);
        }else{
            itemView.findViewById(R.id.lock_place_list).setVisibility(View.GONE);
        }
        final Image image = event.getImage();
        // Either path sets the visibility of both the picture and the text placeholder, so a row
        // never shows both at once.
        if(image != null) {
            // A recycled row may still show the placeholder of an earlier event.
            finalItemView.findViewById(R.id.picture).setVisibility(View.VISIBLE);
            finalItemView.findViewById(R.id.tilte_place_holder).setVisibility(View.GONE);
            String urls = image.getUrl();
            // Read before the request so the failure callback can use the metadata name as the
            // placeholder text.
            final Metadata metadata = image.getMetadata();
            GlideApp.with(activity).load(urls)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // On failure the spinner goes away, the picture is hidden, and the
                            // placeholder is shown and tinted with the category colour.
                            progressBar.setVisibility(View.GONE);
                            finalItemView.findViewById(R.id.picture).setVisibility(View.GONE);
                            finalItemView.findViewById(R.id.tilte_place_holder).setVisibility(View.VISIBLE);
                            Category category = Utils.getCategoryFromType(event.getPlace() != null ? event.getPlace().getTypes() : null);
                            finalItemView.findViewById(R.id.picture_place_holder).setBackgroundColor(Color.parseColor("#" + category.getBackground_color()));
                            // The metadata name is preferred; without metadata, firstCharOfWords
                            // builds the text from the event name.
                            if (metadata != null) {
                                ((TextView) finalItemView.findViewById(R.id.tilte_place_holder)).setText(metadata.getName());
                            } else {
                                ((TextView) finalItemView.findViewById(R.id.tilte_place_holder)).setText(Utils.firstCharOfWords(event.getName()));
                            }
                            // False lets Glide still apply its own error handling to the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Only the spinner changes on success; false lets Glide set the
                            // drawable.
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.picture);
        }else{
            // With no image, Glide is skipped, the spinner is hidden at once and the initials
            // placeholder is shown.
            finalItemView.findViewById(R.id.tilte_place_holder).setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            finalItemView.findViewById(R.id.picture).setVisibility(View.GONE);
            // An event without a place takes the default category.
            Category category = Utils.getCategoryFromType(event.getPlace() != null ? event.getPlace().getTypes() : null);
            finalItemView.findViewById(R.id.picture_place_holder).setBackgroundColor(Color.parseColor("#" + category.getBackground_color()));
            ((TextView)finalItemView.findViewById(R.id.tilte_place_holder)).setText(Utils.firstCharOfWords(event.getName()));
        }
        // Rebound on every bind so a recycled row opens the event it currently shows.
        itemView.findViewById(R.id.open_place).setOnClickListener(v -> {
            Bundle b = new Bundle();
            b.putString("id_event", event.getId());
            // Uses the same null-safe test as the lock icon, so a null flag is sent as false.
            b.putBoolean("isPrivate", event.getPrivate() != null && event.getPrivate());
            Fragment fragment = new EventDetailFragment();
            if(mode!=null) {
                // Only OWNED is sent as OWNED; any other non-null mode is sent as FOLLOWED, and a
                // null mode sends neither.
                if (mode.equals(PlaceMode.OWNED)) {
                    b.putSerializable("eventPlaceType", PlaceMode.OWNED);
                } else {
                    b.putSerializable("eventPlaceType", PlaceMode.FOLLOWED);
                }
            }

            fragment.setArguments(b);

            ((Application) activity.getApplication()).setRightFragment(activity, fragment, R.id.fragment_container);
        });
        itemView.findViewById(R.id.category_close).setVisibility(View.GONE);

        // Without a place, the category label keeps the text it already had.
        if(event.getPlace()!=null) {
            ((TextView) itemView.findViewById(R.id.category_name)).setText(event.getPlace().getName());
        }
        return itemView;
    }

    /**
     * Caches the picture, name and address views found once at inflation, so a recycled row skips
     * the lookups.
     */
    public static class PlaceEventHolder{
        public ImageView picture;
        public TextView name;
        public TextView address;
        public PlaceEventHolder(@NonNull View view) {
            this.address = view.findViewById(R.id.address);
            this.name = view.findViewById(R.id.name);
            this.picture = view.findViewById(R.id.picture);
        }

    }
}
