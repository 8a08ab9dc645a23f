/*
 * A list adapter that shows places as rows on the map screen. Each row shows name, address,
 * category label and colour, a lock when the place is private, and a circle-cropped Glide picture
 * with a text placeholder when loading fails. Each row view keeps its view holder in its tag, so
 * recycled rows reuse the view lookups. Tapping a row's open button fetches the place detail
 * through PlaceRepository, then opens PlaceDetailFragment through Application.setRightFragment.
 * The fragment is marked OWNED when the owner matches userId ignoring case, and FOLLOWED
 * otherwise.
 */
package com.landador.app.adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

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
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import timber.log.Timber;

public class MapPlacesAdapter extends BaseAdapter {
    public List<Place> places;
    public MainActivity activity;
    public PlaceRepository placeRepository;
    public String userId;

    /**
     * The list is kept by reference, so changes the caller makes to it show up after
     * notifyDataSetChanged.
     */
    public MapPlacesAdapter(List<Place> followedPlaces, MainActivity activity, String userId) {
        places = followedPlaces;
        this.activity = activity;
        this.userId = userId;
        placeRepository = new PlaceRepository(activity);
    }

    /**
     * Nothing opens until the detail request answers; an error only writes a log line.
     */
    public final void openPlaceDetail(String placeId) {
        placeRepository.detail(placeId, new DataObjectListener() {
            @Override
            public void onError(String message) {
                Timber.e(message);
            }

            @Override
            public void onResponse(Object object) {
                PlaceDetail place = (PlaceDetail) object;
                String placeAuthorId = place.getPlace().getOwner();

                Bundle bundle = new Bundle();
                bundle.putString("id_place", placeId);

                // A null or empty owner leaves placeType out of the bundle, so the fragment gets
                // only the id.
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
    public int getCount() {
        return places.size();
    }

    @Override
    public Place getItem(int position) {
        return places.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PlaceViewHolder holder;
        if (convertView == null) {
            // Inflated with a null parent, so layout_ attributes on the row's root are not
            // applied.
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_map_place, null);
            holder = new PlaceViewHolder(convertView);
            // The holder is stored in the tag so a recycled convertView skips the findViewById
            // lookups on later binds.
            convertView.setTag(holder);
        } else {
            holder = (PlaceViewHolder) convertView.getTag();
        }

        Place p = places.get(position);
        holder.name.setText(p.getName());
        holder.address.setText(p.getAddress());
        // The listener is replaced on every bind, so a recycled row opens the place now at this
        // position and not the one it showed before.
        convertView.findViewById(R.id.open_followed_place).setOnClickListener(view -> {
            openPlaceDetail(p.getId());
        });

        // Hidden on every bind, so rows in this list never show the close button.
        convertView.findViewById(R.id.category_close).setVisibility(View.GONE);


        // Worked out before the image request because the failure callback reads it for the
        // placeholder tint.
        Category category = Utils.getCategoryFromType(p.getTypes());
        Image image = p.getImage();

        GlideApp
                .with(activity)
                .load(image.getUrl())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .apply(RequestOptions.circleCropTransform())
                .listener(new RequestListener() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                        holder.emptyPicture.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + category.getBackground_color())));

                        Metadata metadata = image.getMetadata();
                        if (metadata != null) {
                            holder.emptyPicture.setText(metadata.getName());
                        } else {
                            holder.emptyPicture.setText(Utils.firstCharOfWords(p.getName()));
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(holder.icon);

        // Set in both directions because a recycled row may still show the previous place's lock
        // state.
        if (p.getPrivate())
            convertView.findViewById(R.id.lock_place).setVisibility(View.VISIBLE);
        else
            convertView.findViewById(R.id.lock_place).setVisibility(View.GONE);

        ((TextView) convertView.findViewById(R.id.category_name)).setText(category.getName());
        // Same "#"-prefixed category colour as the placeholder, here used on the category filter
        // badge.
        convertView.findViewById(R.id.filter_category).setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + category.getBackground_color())));

        return convertView;
    }

    /**
     * Caches the four views updated on every bind; other views in the row are still looked up on
     * each getView.
     */
    public static class PlaceViewHolder {
        public TextView address;
        public TextView emptyPicture;
        public TextView name;
        public ImageView icon;

        public PlaceViewHolder(@NonNull View itemView) {
            address = itemView.findViewById(R.id.address);
            emptyPicture = itemView.findViewById(R.id.empty_picture);
            name = itemView.findViewById(R.id.name);
            icon = itemView.findViewById(R.id.icon);
        }
    }

}
