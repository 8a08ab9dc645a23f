/*
 * Fills the event detail screen from a server response. onResponse casts the result to EventDetail
 * and stores its event on the owning fragment. It then writes name, place, date, time,
 * description, participation label, guest count, image and lock icon into the fragment's header
 * views, and builds the posts list. The listener reads and writes the fragment's public fields
 * directly (contentView, headerView, listView, seeAllFooter, status, event), so onCreateView must
 * have set them before a request is sent. Both callbacks stop the swipe-refresh spinner.
 */
package com.landador.app.fragments.events;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.adapters.PostsAdapter;
import com.landador.app.beans.Event;
import com.landador.app.beans.EventDetail;
import com.landador.app.beans.Image;
import com.landador.app.beans.Post;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.UtilsDate;
import com.landador.app.utils.svg.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import timber.log.Timber;

import unnamed.StringHelpers;
import unnamed.EventImageListener;

public class DetailListener implements DataObjectListener {

    /**
     * The fragment whose views and fields every callback reads and writes; held for the listener's
     * whole life.
     */
    private final EventDetailFragment owner;

    public DetailListener(EventDetailFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onError(String error) {
        Timber.e(error);
        // An error only logs and stops the spinner, so the views keep whatever an earlier load
        // showed.
        owner.swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(Object object) {
        // The cast expects the repository to deliver an EventDetail or null; any other type throws
        // ClassCastException here.
        EventDetail eventDetail = (EventDetail) object;
        // A null response, or one arriving after the screen was left, leaves every view
        // unchanged, but the spinner is still stopped at the end.
        if(eventDetail != null && owner.isAdded()) {

            Event event = eventDetail.getEvent();

            // Stored before the views are filled; the fragment's menu, participation dialog,
            // report action and posts block below all read this field.
            owner.event = event;
            ((TextView) owner.contentView.findViewById(R.id.header_title)).setText(event.getName());
            // The place row hides when the place, its name or the name's text is missing. Rows
            // hidden in this method are never made visible again by it, so a later refresh keeps
            // them hidden.
            if(event.getPlace() == null || event.getPlace().getName() == null || event.getPlace().getName().isEmpty()) {
                owner.headerView.findViewById(R.id.my_event_name_container).setVisibility(View.GONE);
            } else {
                ((TextView) owner.headerView.findViewById(R.id.my_event_name)).setText(event.getPlace().getName());
            }

            if(owner.isAdded()) {
                if (event.getStartDate() == null || event.getStartDate().isEmpty()) {
                    owner.headerView.findViewById(R.id.my_event_date_container).setVisibility(View.GONE);
                } else {
                    // An empty formatted result hides the date row just like a missing start date.
                    String stringDate = UtilsDate.formateDate(event.getStartDate());
                    if (!stringDate.isEmpty()) {
                        ((TextView) owner.headerView.findViewById(R.id.my_event_date)).setText(stringDate);
                    } else {
                        owner.headerView.findViewById(R.id.my_event_date_container).setVisibility(View.GONE);
                    }
                }

                // The time row also depends on the start date, and then needs both start and end
                // to format to non-empty text. The label is the start time, then the "to" string,
                // then the end time, separated by spaces.
                if (event.getStartDate() == null || event.getStartDate().isEmpty()) {
                    owner.headerView.findViewById(R.id.my_event_time_container).setVisibility(View.GONE);
                } else {
                    String stringTime = UtilsDate.formateTime(event.getStartDate());
                    String stringEndTime = UtilsDate.formateTime(event.getEndDate());
                    if (!stringTime.isEmpty() && !stringEndTime.isEmpty()) {
                        ((TextView) owner.headerView.findViewById(R.id.my_event_time))
                                .setText(StringHelpers.builderOfBoth(stringTime, " ")
                                        .append(owner.getString(R.string.to)).append(" ")
                                        .append(stringEndTime)
                                        .toString());
                    } else {
                        owner.headerView.findViewById(R.id.my_event_time_container).setVisibility(View.GONE);
                    }
                }
            }

            if(event.getAbout() == null || event.getAbout().isEmpty()) {
                owner.headerView.findViewById(R.id.my_event_about_container).setVisibility(View.GONE);
            } else {
                ((TextView) owner.headerView.findViewById(R.id.my_event_about)).setText(event.getAbout());
            }

            // Status comes from the fragment arguments. When it is present the progress bar is
            // hidden and "going" (any letter case) shows the going label; every other value shows
            // not going. When it is null or empty both the bar and the label are left untouched.
            if (owner.status != null && !owner.status.isEmpty()) {
                owner.progressBar.setVisibility(View.GONE);
                if (owner.status.equalsIgnoreCase("going")) {
                    ((TextView) owner.headerView.findViewById(R.id.participate_event)).setText(StringHelpers.builderOf("").append(owner.getString(R.string.event_going)).toString());
                } else if (owner.status.equalsIgnoreCase("notgoing")) {
                    ((TextView) owner.headerView.findViewById(R.id.participate_event)).setText(StringHelpers.builderOf("").append(owner.getString(R.string.event_not_going)).toString());
                } else {
                    ((TextView) owner.headerView.findViewById(R.id.participate_event)).setText(StringHelpers.builderOf("").append(owner.getString(R.string.event_not_going)).toString());
                }
            }

            // Zero invited users hides the guest row; otherwise, for example, 7 shows "7 "
            // followed by the event_guests string.
            int invitedUsers = event.getInvitedUsers();
            if(invitedUsers == 0) {
                owner.headerView.findViewById(R.id.options_container).setVisibility(View.GONE);
            } else {
                owner.headerView.findViewById(R.id.options_container).setVisibility(View.VISIBLE);
                ((TextView) owner.headerView.findViewById(R.id.my_event_guests)).setText(invitedUsers + " " + owner.getResources().getString(R.string.event_guests));
            }
            // open_guests visibility was set in onCreateView from the private flag, so whenever
            // that button is gone the guest row is hidden even with invited users.
            if(owner.headerView.findViewById(R.id.open_guests).getVisibility() == View.GONE){
                owner.headerView.findViewById(R.id.options_container).setVisibility(View.GONE);
            }

            ProgressBar progressBarImage = owner.headerView.findViewById(R.id.progress);
            Image image = event.getImage();

            // GlideApp.with ties the load to the activity's lifecycle; EventImageListener receives
            // the header's image progress bar, the event and the image.
            GlideApp.with(owner.getActivity()).load(image.getUrl())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .listener(new EventImageListener(owner, progressBarImage, event, image))
                    .into((ImageView) owner.headerView.findViewById(R.id.my_event_image));

            // The lock icon is only ever shown here, never hidden.
            if (event.getPrivate() != null && event.getPrivate()){
                owner.contentView.findViewById(R.id.lock_place).setVisibility(View.VISIBLE);
            }

            // Tapping the place name hands the event to the fragment, which opens the place
            // detail.
            owner.headerView.findViewById(R.id.my_event_name).setOnClickListener(view -> owner.onPlaceClick(event, view));

            // Show the posts, with a "see all" footer when the event has more
            List<Post> posts = eventDetail.getPosts();
            // The posts list is built only when the event has a place, because the adapter takes
            // the place id.
            if(owner.event.getPlace() != null) {

                PostsAdapter adapter = new PostsAdapter((MainActivity) owner.getActivity(), posts, owner.event.getPlace().getId());
                owner.listView.setAdapter(adapter);

                // For example, 12 posts in total with 5 returned adds the footer, and its label
                // shows 12. A refresh keeps the footer already added.
                if (owner.event.getPostsCount()  > posts.size()) {
                    // Checking the footer count keeps a refresh from adding the same footer twice.
                    if (owner.listView.getFooterViewsCount() == 0)
                        owner.listView.addFooterView(owner.seeAllFooter);
                    String stringPosts = owner.getString(R.string.post_see_all, owner.event.getPostsCount());
                    ((TextView) owner.seeAllFooter.findViewById(R.id.see_all_posts)).setText(stringPosts);
                }
            }
        }
        // Runs on every path, including a null response or a detached fragment.
        owner.swipeRefreshLayout.setRefreshing(false);
    }

}
