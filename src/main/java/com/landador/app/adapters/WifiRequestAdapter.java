/*
 * Shows the pending Wi-Fi requests for the place of a WifiListFragment, each row with accept and
 * refuse buttons. getView binds an avatar or initials and wires the buttons to acceptRequest and
 * refuseRequest. Both send the request through the fragment's wifiRepository with a new
 * RequestActionListener. Once the server answers, that listener removes the request from the list,
 * redraws the list and rebuilds the page fragment.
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
import com.landador.app.beans.WifiRequest;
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
 * Pending Wi-Fi access requests of a place. Each row can accept or refuse the request through
 * WifiRepository; on success the row leaves the list and the Wi-Fi page is refreshed.
 */
public class WifiRequestAdapter extends BaseAdapter {

    /**
     * Supplies the activity, the wifiRepository and the placeId.
     */
    public WifiListFragment fragment;
    /**
     * The caller's list; RequestActionListener removes entries from it in place.
     */
    public List<WifiRequest> requests;

    public WifiRequestAdapter(WifiListFragment fragment, List<WifiRequest> requests) {
        this.fragment = fragment;
        this.requests = requests;
    }

    @Override
    public int getCount() {
        return requests.size();
    }

    @Override
    public WifiRequest getItem(int position) {
        return requests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        final RequestHolder holder;
        if (convertView == null) {
            // The inflater context is the fragment's activity, so rows are built only while the
            // fragment is attached.
            LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
            itemView = inflater.inflate(R.layout.wifi_request_item, null);
            holder = new RequestHolder(itemView);
            itemView.setTag(holder);
        } else {
            holder = (RequestHolder) itemView.getTag();
        }
        final WifiRequest request = requests.get(position);
        // The name comes from the request itself, not from a nested user.
        holder.name.setText(request.getUsername());
        // Shows the picture and hides the letter again, undoing an initials fallback left over in
        // a recycled row.
        holder.picture.setVisibility(View.VISIBLE);
        holder.letter.setVisibility(View.GONE);
        final Image image = request.getImage();
        final RequestHolder holderRef = holder;
        // Loads the avatar the same way as the other user lists: AUTOMATIC disk cache, circle
        // crop, initials on failure.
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
                            // When the image has no metadata, the initials come from the
                            // requester's username.
                            holderRef.letter.setText(Utils.firstCharOfWords(request.getUsername()));
                        }
                        // Returning false keeps Glide's own failure handling on the ImageView.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide set the drawable.
                        return false;
                    }
                })
                .into(holder.picture);
        // Listeners are reset on every bind, so a recycled row acts on the request it shows.
        holder.accept.setOnClickListener(v -> acceptRequest(request));
        // Both listeners capture the same request object, which RequestActionListener later
        // removes.
        holder.refuse.setOnClickListener(v -> refuseRequest(request));
        return itemView;
    }

    /**
     * PUT hotspot/{placeId}/request with id = the requesting user. WifiRepository.save hands its
     * first argument to WifiRequests.save as the form id and its second as the place id of the path,
     * so the request id goes first here.
     */
    public final void acceptRequest(WifiRequest request) {
        // A new listener for each tap, bound to this request, so each answer removes the row it
        // came from.
        fragment.wifiRepository.save(request.getId(), fragment.placeId, new RequestActionListener(request));
    }

    /**
     * DELETE hotspot/{placeId}/request with id = the requesting user.
     */
    public final void refuseRequest(WifiRequest request) {
        // Passes the request id first and the place id second, the same order as acceptRequest.
        fragment.wifiRepository.cancel(request.getId(), fragment.placeId, new RequestActionListener(request));
    }

    /**
     * On success the request leaves the list and the page fragment, found by its
     * "WifiPageFragment" tag, is refreshed so both tabs reload. Errors are only logged.
     */
    public class RequestActionListener implements DataObjectListener<String> {

        /**
         * Fixed at creation, so a late answer removes the request that was tapped, even after rows
         * were recycled.
         */
        public final WifiRequest request;

        public RequestActionListener(WifiRequest request) {
            this.request = request;
        }

        @Override
        public void onResponse(String message) {
            Timber.d(message);
            // List.remove(Object) matches with equals and removes the first matching request.
            requests.remove(request);
            // Redraws before the activity check, so the list updates even when the page refresh is
            // skipped.
            notifyDataSetChanged();
            FragmentActivity activity = fragment.getActivity();
            // If the fragment was detached while the call was in flight, the page refresh is
            // skipped.
            if (activity == null) return;
            Fragment page = activity.getSupportFragmentManager().findFragmentByTag("WifiPageFragment");
            if (page != null) ((Application) activity.getApplication()).refreshFragment(activity, page);
        }

        @Override
        public void onError(String message) {
            // On failure the row stays and the user sees nothing.
            Timber.e(message);
        }
    }

    /**
     * Child views of one wifi_request_item row; accept and refuse are ImageViews used as buttons.
     */
    public static class RequestHolder {
        public ImageView picture, accept, refuse;
        public TextView name, letter;

        public RequestHolder(View view) {
            this.name = view.findViewById(R.id.wifi_request_name);
            this.letter = view.findViewById(R.id.wifi_request_letter);
            this.picture = view.findViewById(R.id.wifi_request_picture);
            this.accept = view.findViewById(R.id.wifi_request_accept);
            this.refuse = view.findViewById(R.id.wifi_request_refuse);
        }
    }
}
