/*
 * Turns a place-detail response into the state and views of a PlaceDetailFragment, working
 * directly through the owner's public fields. It stores the place, following flag, privacy flag
 * and Wi-Fi credentials on the owner, writes the name and picture to shared preferences and fills
 * the analytics extras. It then fills or hides each header section according to the data and
 * placeMode, and attaches a PostsAdapter with an optional "see all" footer. It relies on
 * onCreateView having bound every view and created the repository, and ends by requesting the
 * place status and stopping the refresh spinner. An error only logs and stops the spinner.
 */
package com.landador.app.fragments.places;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.PostsAdapter;
import com.landador.app.beans.Category;
import com.landador.app.beans.ExternalLink;
import com.landador.app.beans.Image;
import com.landador.app.beans.Place;
import com.landador.app.beans.PlaceDetail;
import com.landador.app.beans.Post;
import com.landador.app.beans.Wifi;
import com.landador.app.enums.PlaceMode;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BundleParameters;
import com.landador.app.utils.FirebaseAppAnalytics;
import com.landador.app.utils.Utils;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import timber.log.Timber;

import unnamed.StringHelpers;
import unnamed.ImageLoadListener;
import unnamed.StatusCallback;

/**
 * A new instance is created for each detail request, both the first load and each swipe refresh.
 */
public class PlaceDetailResponseListener implements DataObjectListener
{
    public final PlaceDetailFragment owner;

    public PlaceDetailResponseListener(PlaceDetailFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onError(final String message)
    {
        Timber.e(message);
        owner.swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(Object object)
    {
        // The cast requires the repository to deliver a PlaceDetail to this listener.
        final PlaceDetail placeDetail = (PlaceDetail) object;
        final List<Post> posts = placeDetail.getPosts();
        // Get place
        owner.place = placeDetail.getPlace();

        Place place = owner.place;

        // Name and picture are written to the preferences file that onCreate opened, next to the
        // place id stored in onCreateView.
        owner.sharedPrefs.edit().putString("placeName", place.getName()).apply();
        owner.sharedPrefs.edit().putString("placePicture", place.getPicture()).apply();
        owner.placeExtras.putBoolean("is_business", place.getBusiness());
        owner.placeExtras.putBoolean("is_private", place.getPrivate());

        // The category derived from the place's types drives the placeholder colour, the category
        // chip and the analytics "category" key.
        Category category = Utils.getCategoryFromType(place.getTypes());

        Image image = place.getImage();

        if (image != null)
        {
            // ImageLoadListener receives the owner, image and category so it can finish the header
            // once Glide reports the outcome.
            GlideApp.with(owner.placeImage.getContext()).load(image.getUrl())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).listener(new ImageLoadListener(owner, image, category)).into(owner.placeImage);
        }
        else
        {
            owner.headerView.findViewById(R.id.picture_place_holder).setVisibility(View.VISIBLE);
            owner.progressBar.setVisibility(View.GONE);
            owner.headerView.findViewById(R.id.followed_place_image).setVisibility(View.GONE);
            ((TextView) owner.headerView.findViewById(R.id.tilte_place_holder)).setText(Utils.firstCharOfWords(owner.place.getName()));
            // The colour string gets a '#' prefix before parsing. For example, "FF8800" becomes
            // "#FF8800". Color.parseColor throws on a malformed value.
            owner.headerView.findViewById(R.id.picture_place_holder)
                    .setBackgroundColor(Color.parseColor(StringHelpers.builder("#").append(category.getBackground_color()).toString()));
        }

        // Set following
        owner.following = place.getFollowing();

        // Auto-unboxing: a null getFollowing() would throw here.
        if (owner.following)
        {
            owner.followText.setText(R.string.place_unfollow);
        }
        else
        {
            owner.followText.setText(R.string.place_follow);
        }

        // Place title
        owner.titleText.setText(place.getName());

        // Place address
        if (!TextUtils.isEmpty(place.getAddress()))
        {
            owner.addressText.setText(place.getAddress());
        }
        else
        {
            // Hiding the whole container also hides the click target that onCreateView attached
            // for maps. The phone, email and site sections below follow the same rule.
            owner.headerView.findViewById(R.id.followed_place_address_container).setVisibility(View.GONE);
        }

        // Place phone
        if (!TextUtils.isEmpty(place.getPhone()))
        {
            owner.phoneText.setText(place.getPhone());
        }
        else
        {
            owner.headerView.findViewById(R.id.followed_place_phone_container).setVisibility(View.GONE);
        }

        // Place email
        if (!TextUtils.isEmpty(place.getEmail()))
        {
            owner.emailText.setText(place.getEmail());
        }
        else
        {
            owner.headerView.findViewById(R.id.followed_place_email_container).setVisibility(View.GONE);
        }

        // Place site
        if (!TextUtils.isEmpty(place.getWebsite()))
        {
            owner.siteText.setText(place.getWebsite());
        }
        else
        {
            owner.headerView.findViewById(R.id.followed_place_site_container).setVisibility(View.GONE);
        }

        // Private place
        Boolean isPrivate = place.getPrivate();
        owner.isPrivate = isPrivate;

        // With a null placeMode the lock icon and Wi-Fi request sections are left as the layout
        // defines them.
        if (owner.placeMode != null)
        {
            if (isPrivate)
            {
                owner.rootView.findViewById(R.id.lock_place).setVisibility(View.VISIBLE);

                // View request wifi count
                if (owner.placeMode.equals(PlaceMode.OWNED))
                {
                    // Owners of private places see the Wi-Fi requests entry and count. With a
                    // count of 3 the label reads "3 " followed by the requests string.
                    owner.headerView.findViewById(R.id.wifi_access_container).setVisibility(View.VISIBLE);
                    // Read through the header's context, which still answers once the user has
                    // left the screen (the fragment's own would throw).
                    ((TextView) owner.headerView.findViewById(R.id.number_invited_my_place_detail))
                            .setText(StringHelpers.builder("").append(owner.place.getRequestsCount()).append(" ").append(owner.headerView.getContext().getString(R.string.place_wifi_requests)).toString());
                }
            }
            else
            {
                owner.rootView.findViewById(R.id.lock_place).setVisibility(View.GONE);
                if (owner.placeMode.equals(PlaceMode.OWNED))
                {
                    owner.headerView.findViewById(R.id.wifi_access_container).setVisibility(View.GONE);
                }
                else
                {
                    // On a public followed place, the options row and the post creation row are
                    // both hidden.
                    if (owner.placeMode.equals(PlaceMode.FOLLOWED))
                    {
                        owner.headerView.findViewById(R.id.container_myfollowed_place_details_options).setVisibility(View.GONE);
                        owner.headerView.findViewById(R.id.container_post_myfollowed_place_detail).setVisibility(View.GONE);
                    }
                }
            }

        }

        // Category name & icon
        owner.headerView.findViewById(R.id.category_close).setVisibility(View.GONE);
        owner.placeExtras.putString("category", category.getKey());

        ((TextView) owner.headerView.findViewById(R.id.category_name)).setText(category.getName());

        owner.headerView.findViewById(R.id.filter_category).setBackgroundTintList(
                ColorStateList.valueOf(
                        Color.parseColor(StringHelpers.builder("#").append(category.getBackground_color()).toString())
                )
        );

        // Get wifi parameters in Place object and set the value into the local var of the fragment
        Wifi wifi = place.getWifi();
        // When the place has no Wi-Fi object, the SSID and password keep their previous values.
        if (wifi != null)
        {
            owner.wifiSsid = wifi.getName();
            owner.wifiPassword = wifi.getPassword();
        }

        // Info about place
        if (!TextUtils.isEmpty(place.getAbout()))
        {
            // 4dp in px, from the view's resources for the same reason as the requests count
            int dpAsPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, owner.infoText.getResources().getDisplayMetrics());

            // Cast place info TextView params
            LinearLayout.LayoutParams infoTextParams = (LinearLayout.LayoutParams) owner.infoText.getLayoutParams();

            // Set margin top to 4dp
            infoTextParams.setMargins(0, dpAsPixels, 0, 0);
            owner.infoText.setLayoutParams(infoTextParams);

            String infoTextString = place.getAbout();
            owner.infoText.setText(infoTextString);
        }
        else
        {
            owner.headerView.findViewById(R.id.followed_place_info_container).setVisibility(View.GONE);
        }

        // Menu and delivery links appear only on followed places. Each link appears only when its
        // URL is non-empty, and its tap goes through the owner so the analytics event is logged.
        if (owner.place.getExternalLink() != null && owner.placeMode != null && owner.placeMode.equals(PlaceMode.FOLLOWED))
        {
            final ExternalLink externalLink = owner.place.getExternalLink();

            if (!TextUtils.isEmpty(externalLink.getMenu()))
            {
                owner.headerView.findViewById(R.id.open_menu_followed_place_detail).setVisibility(View.VISIBLE);

                owner.headerView.findViewById(R.id.open_menu_followed_place_detail).setOnClickListener(view -> {
                    owner.onMenuLinkClick(view);
                });
            }

            if (!TextUtils.isEmpty(externalLink.getDelivery()))
            {
                owner.headerView.findViewById(R.id.open_delivery_followed_place_detail).setVisibility(View.VISIBLE);

                owner.headerView.findViewById(R.id.open_delivery_followed_place_detail).setOnClickListener(view -> {
                    owner.onDeliveryLinkClick(view);
                });
            }
        }
        else
        {
            owner.headerView.findViewById(R.id.open_menu_followed_place_detail).setVisibility(View.GONE);
            owner.headerView.findViewById(R.id.open_delivery_followed_place_detail).setVisibility(View.GONE);
        }

        int placeEventsCount = place.getEventsCount();

        if (owner.placeMode != null && owner.placeMode.equals(PlaceMode.FOLLOWED))
        {
            // For example, with both links hidden and 0 events the whole options row is hidden.
            // With a link present and 0 events only the events entry is hidden. With any events
            // the row is shown.
            if ((owner.headerView.findViewById(R.id.open_delivery_followed_place_detail).getVisibility() == View.GONE)
                    && (owner.headerView.findViewById(R.id.open_menu_followed_place_detail).getVisibility() == View.GONE)
                    && (placeEventsCount == 0))
            {
                owner.headerView.findViewById(R.id.container_myfollowed_place_details_options).setVisibility(View.GONE);
            }
            else if (placeEventsCount == 0)
            {
                owner.headerView.findViewById(R.id.open_events_followed_place_detail).setVisibility(View.GONE);
            }
            else
            {
                owner.headerView.findViewById(R.id.container_myfollowed_place_details_options).setVisibility(View.VISIBLE);
            }
        }

        if (owner.place != null)
        {
            // The connect button gets its handler only here, after the Wi-Fi credentials have been
            // copied to the owner.
            owner.connectWifiText.setOnClickListener(view -> owner.onConnectClick(view));
        }

        // Status of the place
        owner.placeRepository.status(owner.placeId, new StatusCallback(owner, isPrivate));
        // A scene_view event with the place's parameters is logged on every successful load,
        // including refreshes.
        Bundle arguments = BundleParameters.getAll(owner.place, "place_detail");
        FirebaseAppAnalytics.logEvent(owner.getActivity(), "scene_view", arguments);

        // A new adapter replaces the list's previous one, while the header view stays in place.
        final PostsAdapter adapter = new PostsAdapter((MainActivity) owner.getActivity(), posts, owner.placeId);
        owner.listView.setAdapter(adapter);

        // If not all posts are shown, add the "See all" button to place
        if (owner.place.getPostsCount() > posts.size())
        {
            owner.listView.addFooterView(owner.seeAllPostsView);

            // getString needs an attached fragment, so the footer label is set only while the
            // owner is added.
            if (owner.isAdded())
            {
                String preText = owner.getString(R.string.post_see_all, owner.place.getPostsCount());
                ((TextView) owner.seeAllPostsView.findViewById(R.id.see_all_posts)).setText(preText);
            }
        }

        // Stops the pull-to-refresh spinner once all views are updated.
        owner.swipeRefreshLayout.setRefreshing(false);
    }
}
