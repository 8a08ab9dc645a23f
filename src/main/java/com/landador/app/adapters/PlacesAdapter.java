/*
 * Binds a list of Place beans to place list rows, reusing each inflated row through a
 * PlaceViewHolder kept as its tag. getView fills in the name and address, shows a lock for private
 * places and starts a Glide load of the place image with a PlaceImageListener. Without an image it
 * calls bindPlaceView, which shows the category label and a coloured placeholder with the place's
 * initials or metadata name. The open button builds a PlaceDetailFragment from the place id and
 * the adapter's mode and hands it to the Application to show in the fragment container.
 */
package com.landador.app.adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Category;
import com.landador.app.beans.Image;
import com.landador.app.beans.Metadata;
import com.landador.app.beans.Place;
import com.landador.app.enums.PlaceMode;
import com.landador.app.fragments.places.PlaceDetailFragment;
import com.landador.app.utils.Utils;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import unnamed.PlaceImageListener;

// Adapter for the place list
public class PlacesAdapter extends BaseAdapter {

    public List<Place> places;
    public MainActivity activity;
    /**
     * Passed unchanged to every detail fragment under the "placeType" key.
     */
    public PlaceMode mode;

    public PlacesAdapter(List<Place> places,MainActivity activity,PlaceMode mode)
    {
        this.places = places;
        this.activity = activity;
        this.mode = mode;

    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Place getItem(int i) {
        // Returns the Place itself, which bindPlaceView relies on.
        return places.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {
        // Using a View holder to avoid heavy findByViewId
        PlaceViewHolder holder;

        //reuse views
        if (v == null) {

            LayoutInflater li = LayoutInflater.from(activity);
            v = li.inflate(R.layout.place_view_item, null);

            holder = new PlaceViewHolder(v);

            v.setTag(holder);

        } else {
            holder = (PlaceViewHolder) v.getTag();
        }

        Place place = places.get(position);

        holder.name.setText(place.getName());
        holder.address.setText(place.getAddress());

        // Only name, address and picture are cached in the holder; the other row views are found
        // again on each bind.
        v.findViewById(R.id.category_close).setVisibility(View.GONE);

        // getPrivate returns a Boolean that may be null, and null counts as not private. Both
        // branches set the lock so a recycled row does not keep the previous place's state.
        if (place.getPrivate() != null && place.getPrivate()) {
            v.findViewById(R.id.lock_place_list).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.lock_place_list).setVisibility(View.GONE);
        }

        // Undoes what bindPlaceView may have done to this row when it showed another place.
        v.findViewById(R.id.filter_category).setVisibility(View.GONE);
        v.findViewById(R.id.picture).setVisibility(View.VISIBLE);

        Image image = place.getImage();
        // Here the category is only handed to the image listener.
        Category categoryItem = Utils.getCategoryFromType(places.get(position).getTypes());

        if(image != null) {

            // The listener receives the adapter, the row view, the position and the category.
            GlideApp.with(activity).load(image.getUrl()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).listener(new PlaceImageListener(this, v, position, categoryItem)).into(holder.picture);

        } else {

            bindPlaceView(v,position);

        }


        // Rebound on every bind so the click opens the place now shown in this row.
        v.findViewById(R.id.open_place).setOnClickListener(button -> {

            // The detail fragment receives the place id under "id_place" and the mode under
            // "placeType".
            Bundle bundle = new Bundle();
            bundle.putString("id_place",place.getId());
            bundle.putSerializable("placeType",mode);

            PlaceDetailFragment detailplaceFragment = new PlaceDetailFragment();
            detailplaceFragment.setArguments(bundle);

            Application application = ((Application) activity.getApplication());
            application.setRightFragment(activity,detailplaceFragment,R.id.fragment_container);
        });

        return v;
    }

    /**
     * Static pass-through to bindPlaceView.
     */
    public static void rebindPlaceView(PlacesAdapter adapter, View v, int position) {
        adapter.bindPlaceView(v, position);
    }

    /**
     * Shows the category and a placeholder picture when the place has no image to show
     */
    public final void bindPlaceView(View v, int position) {

        // position must still be a valid index into places when this runs.
        Place place = getItem(position);
        Category categoryItem = Utils.getCategoryFromType(place.getTypes());
        Image image = place.getImage();

        // The picture is set GONE, so it takes no space while the placeholder title shows.
        v.findViewById(R.id.tilte_place_holder).setVisibility(View.VISIBLE);
        v.findViewById(R.id.progress).setVisibility(View.GONE);
        v.findViewById(R.id.picture).setVisibility(View.GONE);
        v.findViewById(R.id.filter_category).setVisibility(View.VISIBLE);

        ((TextView)v.findViewById(R.id.category_name)).setText(categoryItem.getName());
        ((TextView)v.findViewById(R.id.category_name)).setTextColor(Color.parseColor("#" + categoryItem.getBackground_color()));

        // The category chip gets a white tint, with the category colour on its text.
        v.findViewById(R.id.filter_category).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));

        // Metadata colours are parsed as they are, while the category colour gets a '#' prefix,
        // e.g. "FF5722" becomes "#FF5722"; without metadata the title shows Utils.firstCharOfWords
        // of the place name.
        if (image != null && image.getMetadata() != null) {
            Metadata meta = image.getMetadata();
            ((TextView)v.findViewById(R.id.tilte_place_holder)).setText(meta.getName());
            ((TextView)v.findViewById(R.id.tilte_place_holder)).setTextColor(Color.parseColor(meta.getContrast()));

            v.findViewById(R.id.picture_place_holder).setBackgroundColor(Color.parseColor(meta.getDominant()));
        }else {
            ((TextView)v.findViewById(R.id.tilte_place_holder)).setText(Utils.firstCharOfWords(place.getName()));

            v.findViewById(R.id.picture_place_holder).setBackgroundColor(Color.parseColor("#" + categoryItem.getBackground_color()));
        }
    }

    /**
     * Caches the three row views looked up once at inflation.
     */
    public static class PlaceViewHolder {

        public TextView address;
        public TextView name;
        public ImageView picture;

        public PlaceViewHolder(@NonNull View view) {

            this.address = view.findViewById(R.id.address);
            this.name = view.findViewById(R.id.name);
            this.picture  = view.findViewById(R.id.picture);

        }

    }
}
