/*
 * Builds the swipeable cards for places on the map screen, with one inflated view per Place
 * showing its name, lock state, address, category colour and a circle-cropped picture loaded with
 * Glide. Tapping a card fetches the place detail through PlaceRepository. When the detail arrives,
 * it passes a PlaceDetailFragment to Application.setRightFragment with the place id and, when the
 * owner is known, an OWNED or FOLLOWED mode. A separate button starts turn-by-turn navigation to
 * the place's coordinates. The places list is read directly by getCount and instantiateItem, so
 * its size and order must match what the pager was last told.
 */
package com.landador.app.adapters;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Category;
import com.landador.app.beans.Image;
import com.landador.app.beans.Metadata;
import com.landador.app.beans.Place;
import com.landador.app.beans.PlaceDetail;
import com.landador.app.enums.PlaceMode;
import com.landador.app.fragments.places.PlaceDetailFragment;
import com.landador.app.repositories.places.PlaceRepository;
import com.landador.app.requests.DataObjectListener;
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

public class MapPlacePagerAdapter extends PagerAdapter {

    public MainActivity activity;
    /**
     * List backing the pager; instantiateItem indexes it by pager position, so an item must still
     * exist at a position the pager has already counted.
     */
    public List<Place> places;
    public String userId;
    /**
     * Search box on the map screen; openPlaceDetail clears its focus before leaving the map.
     */
    public EditText searchField;
    public PlaceRepository placeRepository;

    public MapPlacePagerAdapter(List<Place> places, MainActivity activity, String userId, EditText searchField) {
        this.places = places;
        this.activity = activity;
        this.userId = userId;
        this.searchField=searchField;
        placeRepository = new PlaceRepository(activity);
    }

    /**
     * The keyboard and search focus are dropped at once, but the fragment opens only in
     * onResponse; if the detail request fails, the error is logged and the user stays on the map.
     */
    public final void openPlaceDetail(String placeId) {
        UtilsView.hideSoftKeyboard(activity);
        searchField.clearFocus();
        placeRepository.detail(placeId, new DataObjectListener() {
            @Override
            public void onError(String message) {
                Timber.e(message);
            }

            @Override
            public void onResponse(Object object) {
                PlaceDetail place = (PlaceDetail) object;
                // The owner comes from the freshly fetched detail, not from the Place in the list,
                // and is compared to userId ignoring case, so "AbC" and "abc" count as the same
                // user.
                String placeAuthorId = place.getPlace().getOwner();

                Bundle bundle = new Bundle();
                bundle.putString("id_place", placeId);

                // With a null or empty owner no placeType is added, so PlaceDetailFragment
                // receives only id_place.
                if (!TextUtils.isEmpty(placeAuthorId)) {
                    if (placeAuthorId.equalsIgnoreCase(userId)) {
                        bundle.putSerializable("placeType", PlaceMode.OWNED);
                    } else {
                        bundle.putSerializable("placeType", PlaceMode.FOLLOWED);
                    }
                }
                androidx.fragment.app.Fragment fragment = new PlaceDetailFragment();
                fragment.setArguments(bundle);
                ((Application) activity.getApplication()).setRightFragment(activity, fragment, R.id.fragment_container);
            }
        });
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object passed in is the view that instantiateItem returned, so it can be removed
        // directly; isViewFromObject relies on the same identity.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View v, @NonNull Object obj) {
        return v == obj;
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Inflated with attachToRoot false so the view is added to the container only at the end,
        // after all its content and listeners are set.
        ViewGroup itemView = (ViewGroup)  LayoutInflater.from(activity).inflate(R.layout.map_info, container, false);
        Place place = places.get(position);
        // A null or empty name leaves the title text that the layout defines.
        if (place.getName() != null && !place.getName().isEmpty())
            ((TextView) itemView.findViewById(R.id.map_title)).setText(place.getName());

        // getPrivate returns a Boolean, and the null check treats a missing flag as public.
        if (place.getPrivate() != null && place.getPrivate())
            itemView.findViewById(R.id.map_lock).setVisibility(View.VISIBLE);
        else
            itemView.findViewById(R.id.map_lock).setVisibility(View.GONE);

        ((TextView) itemView.findViewById(R.id.map_address)).setText(place.getAddress());

        TextView t = itemView.findViewById(R.id.category_name);
        Category category = Utils.getCategoryFromType(place.getTypes());
        t.setText(category.getName());

        // The category colour is stored without the hash, so "#" is prefixed; for example "FF8800"
        // becomes "#FF8800" for Color.parseColor. The type badge and the empty-picture placeholder
        // share this tint.
        itemView.findViewById(R.id.map_type).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + category.getBackground_color())));
        itemView.findViewById(R.id.map_empty_picture).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + category.getBackground_color())));


        ImageView imageView = itemView.findViewById(R.id.map_picture);
        ProgressBar progressBar = itemView.findViewById(R.id.progress);

        Image image = place.getImage();

        // The placeholder starts hidden and only onLoadFailed shows it, so a successful load shows
        // only the picture.
        itemView.findViewById(R.id.map_empty_picture).setVisibility(View.GONE);

        GlideApp
                .with(activity)
                .load(image.getUrl())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .listener(new RequestListener() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                        itemView.findViewById(R.id.map_empty_picture).setVisibility(View.VISIBLE);

                        Metadata metadata = image.getMetadata();
                        if (metadata != null) {
                            ((TextView) itemView.findViewById(R.id.map_empty_picture)).setText(metadata.getName());
                        } else if(place.getName() != null && !place.getName().isEmpty()) {
                            ((TextView) itemView.findViewById(R.id.map_empty_picture)).setText(Utils.firstCharOfWords(place.getName()));
                        }

                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide put the loaded resource into imageView
                        // itself.
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }


                })
                .apply(RequestOptions.circleCropTransform())
                .into(imageView);

        // The display button and the whole card container both open the same place detail.
        itemView.findViewById(R.id.display_place).setOnClickListener(v -> openPlaceDetail(place.getId()));
        itemView.findViewById(R.id.map_layout_container).setOnClickListener(v -> openPlaceDetail(place.getId()));

        itemView.findViewById(R.id.itinerary).setOnClickListener(v -> {
            // Builds a navigation URI from the coordinates; latitude 48.85 and longitude 2.35 give
            // "google.navigation:q=48.85,2.35".
            Uri gmmIntentUri = Uri.parse("google.navigation:q="+place.getLocation().getLat() + ","+
                    place.getLocation().getLng());
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Because the intent is limited to one package, resolveActivity returns null when that
            // app is not installed, and the tap then does nothing.
            mapIntent.setPackage("com.google.android.apps.maps");
            try {
                if (mapIntent.resolveActivity(activity.getPackageManager()) != null)
                    activity.startActivity(mapIntent);
            } catch (NullPointerException ne) {
                // A NullPointerException raised while resolving or starting the intent is logged
                // instead of crashing the map.
                Utils.handleLog(ne);
            }
        });


        // PagerAdapter requires the item to be added here; destroyItem removes this same view
        // later.
        container.addView(itemView);
        return itemView;
    }
}
