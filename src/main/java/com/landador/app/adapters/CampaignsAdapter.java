/*
 * Shows campaigns as rows with title, body, place, creation date and time, and an image that falls
 * back to a text tile when loading fails. Each row's menu offers report, edit and delete. Edit
 * opens AddNewCampaignFragment with the campaign's fields as arguments. Delete goes through
 * deleteCampaign, which asks CampaignsRepository to remove the campaign on the server and then
 * updates the shared list. The mode given at construction only picks which menu resource is shown,
 * and views are recycled through a holder stored in the view's tag.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Campaign;
import com.landador.app.beans.Image;
import com.landador.app.beans.Metadata;
import com.landador.app.enums.CampaignMode;
import com.landador.app.fragments.campaigns.AddNewCampaignFragment;
import com.landador.app.interfaces.DisplayEmptyData;
import com.landador.app.repositories.campaigns.CampaignsRepository;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.ReportPopUp;
import com.landador.app.utils.Utils;
import com.landador.app.utils.UtilsDate;
import com.landador.app.utils.UtilsView;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import timber.log.Timber;

public class CampaignsAdapter extends BaseAdapter {
    public List<Campaign> campaigns;
    public MainActivity activity;
    /**
     * Called with onShow once a delete leaves the list with no campaigns.
     */
    public DisplayEmptyData emptyDataCallback;
    public CampaignsRepository repository;
    /**
     * One popup helper shared by every row's report action.
     */
    public ReportPopUp reportPopUp;
    /**
     * May be null; anything other than FLASH gets the standard campaign menu.
     */
    public CampaignMode mode;

    public CampaignsAdapter(MainActivity activity, List<Campaign> campaigns,
                            DisplayEmptyData emptyDataCallback, CampaignMode mode) {
        this.activity = activity;
        this.campaigns = campaigns;
        this.emptyDataCallback = emptyDataCallback;
        this.mode = mode;
        reportPopUp = new ReportPopUp();
        repository = new CampaignsRepository(activity);
    }

    /**
     * Deletes on the server, then removes the campaign with that id, wherever the list has moved
     * it meanwhile (pos, captured when the row was bound, may be stale by then). emptyDataCallback
     * fires once the list becomes empty. On error the failure is only logged and the list is left
     * unchanged.
     */
    public final void deleteCampaign(String idCamp, final int pos) {
        // The response is cast to String, so the repository's success payload must be a message
        // text.
        repository.delete(idCamp, new DataObjectListener() {
            @Override
            public void onResponse(Object response) {
                String message = (String) response;
                // The list change and notifyDataSetChanged are posted to the UI thread, since an
                // adapter's data must only change there.
                activity.runOnUiThread(() -> {
                    // Matching by id rather than by pos keeps the right row even if earlier
                    // deletes shifted it; null entries are never removed.
                    campaigns.removeIf(campaign -> campaign != null && idCamp.equals(campaign.getId()));
                    notifyDataSetChanged();
                    if (campaigns.isEmpty())
                        emptyDataCallback.onShow();
                });
                Timber.d(message);
            }

            @Override
            public void onError(String error) {
                Timber.e(error);
            }
        });
    }

    public static class CampaignViewHolder {
        public TextView title;
        public TextView body;
        public TextView timeAgo;
        public TextView placeName;
        public TextView titleImage;
        public ImageView campaignImage;
        public ImageView menuButton;

        public CampaignViewHolder(@NonNull View itemView) {
            body = itemView.findViewById(R.id.camp_body);
            title = itemView.findViewById(R.id.camp_title);
            titleImage = itemView.findViewById(R.id.camp_title_image);
            placeName = itemView.findViewById(R.id.camp_place_name);
            timeAgo = itemView.findViewById(R.id.camp_time_ago);
            menuButton = itemView.findViewById(R.id.camp_menu);
            campaignImage = itemView.findViewById(R.id.camp_image);
        }
    }

    @Override
    public int getCount() {
        return campaigns.size();
    }

    @Override
    public Campaign getItem(int i) {
        return campaigns.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so rows are identified only by position.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        CampaignViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.recycler_view_item_campaign, null);
            holder = new CampaignViewHolder(view);
            view.setTag(holder);
        } else
            holder = (CampaignViewHolder) view.getTag();

        Campaign campaign = campaigns.get(i);
        // A null entry gets no binding: the view is returned as inflated or as recycled.
        if (campaign != null) {
            holder.body.setText(campaign.getBody());
            // The title must not be null; trim drops its leading and trailing whitespace.
            holder.title.setText(campaign.getTitle().trim());
            if (campaign.getPlace() != null)
                holder.placeName.setText(campaign.getPlace().getName());
            String date = UtilsDate.formateDate(campaign.getCreatedAt());
            String time = UtilsDate.formateTime(campaign.getCreatedAt());
            // Both parts must be non-empty; for example, an empty date leaves the time-ago text
            // view as it was.
            if (!date.isEmpty() && !time.isEmpty())
                holder.timeAgo.setText(date + " - " + time);

            // Reset to the image state on every bind because a recycled row may still show the
            // text tile from an earlier failed load.
            holder.campaignImage.setVisibility(View.VISIBLE);
            holder.titleImage.setVisibility(View.GONE);
            // Dereferenced below without a check, so every non-null campaign must carry an image.
            Image image = campaign.getImage();
            // A copy of view that the listener can capture; view itself is reassigned above, so it
            // is not effectively final.
            View itemView = view;

            GlideApp.with(holder.campaignImage.getContext())
                    .load(image.getUrl())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Swaps the image for a text tile; metadata, when present, gives the
                            // label and the tile's background colour.
                            holder.campaignImage.setVisibility(View.GONE);
                            holder.titleImage.setVisibility(View.VISIBLE);
                            Metadata metadata = image.getMetadata();
                            if (metadata != null) {
                                holder.titleImage.setText(metadata.getName());
                                // Color.parseColor throws IllegalArgumentException for a string it
                                // cannot parse, so getDominant must hold a colour such as #RRGGBB.
                                itemView.findViewById(R.id.container_camp_image).setBackgroundColor(Color.parseColor(metadata.getDominant()));
                            } else {
                                // Without metadata the label is built by Utils.firstCharOfWords
                                // from the place name when there is one, else from the campaign
                                // title.
                                if (campaign.getPlace() != null)
                                    holder.titleImage.setText(Utils.firstCharOfWords(campaign.getPlace().getName()));
                                else
                                    holder.titleImage.setText(Utils.firstCharOfWords(campaign.getTitle()));
                            }
                            // Returning false lets Glide go on with its normal failure handling on
                            // the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide set the loaded drawable into
                            // campaignImage.
                            return false;
                        }
                    })
                    .into(holder.campaignImage);

            holder.menuButton.setOnClickListener(v -> {
                PopupMenu popupMenu;
                // The null check comes first, so a null mode falls to the standard menu.
                if (mode != null && mode.equals(CampaignMode.FLASH))
                    popupMenu = UtilsView.showMenu(v, activity, R.menu.menu_campaign_place);
                else
                    popupMenu = UtilsView.showMenu(v, activity, R.menu.menu_campaign);

                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    switch (menuItem.getItemId()) {
                        case R.id.report:
                            // Without a place, an empty string is passed as the place id.
                            if (campaign.getPlace() != null)
                                reportPopUp.showPopupWindow(v, campaign.getId(), campaign.getPlace().getId(), "campaign", activity);
                            else
                                reportPopUp.showPopupWindow(v, campaign.getId(), "", "campaign", activity);
                            popupMenu.dismiss();
                            break;
                        case R.id.edit:
                            // AddNewCampaignFragment always gets idCamp, title and body, gets
                            // placeName and id_place only when there is a place, and gets picture
                            // only when there is an image.
                            Fragment fragment = new AddNewCampaignFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("idCamp", campaign.getId());
                            if (campaign.getPlace() != null) {
                                bundle.putString("placeName", campaign.getPlace().getName());
                                bundle.putString("id_place", campaign.getPlace().getId());
                            }
                            bundle.putString("title", campaign.getTitle());
                            bundle.putString("body", campaign.getBody());
                            if (campaign.getImage() != null)
                                bundle.putString("picture", campaign.getImage().getUrl());
                            fragment.setArguments(bundle);
                            ((Application) activity.getApplication()).setRightFragment(activity, fragment,
                                    R.id.fragment_container);
                            break;

                        case R.id.delete:
                            // i is the bind-time position; the row is removed by its id once the
                            // server confirms.
                            deleteCampaign(campaign.getId(), i);
                            popupMenu.dismiss();
                            break;

                        case R.id.cancel:
                            // Cancel only closes the menu.
                            popupMenu.dismiss();
                            break;
                    }

                    // Returning false reports the click as not consumed by this listener.
                    return false;
                });

            });
        }

        return view;
    }
}
