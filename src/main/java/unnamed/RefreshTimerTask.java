/*
 * TimerTask that is also the DataObjectListener of the request it sends: run() passes this to
 * getNotificationBottomBar, and onResponse receives the counts. The counts are stored in
 * MainActivity's fields and then shown through updateBadge, both inside runOnUiThread. Errors are
 * only logged, and the badges keep their last state until the next run.
 */
package unnamed;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.BottomBar;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BottomMenuHelper;

import java.util.TimerTask;

import timber.log.Timber;

/**
 * Periodic task of MainActivity's refresh timer: asks the server for the unread campaign and
 * notification counts and shows them as badges on the bottom bar. It is its own listener for that
 * request.
 */
public class RefreshTimerTask extends TimerTask implements DataObjectListener {

    public final MainActivity activity;

    public RefreshTimerTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Each run sends one request; the timer's schedule sets how often.
        activity.applicationRepository.getNotificationBottomBar(this);
    }

    @Override
    public void onResponse(Object objectToInflate) {
        BottomBar bottomBar = (BottomBar) objectToInflate;
        // The timer runs on its own thread, so the views are updated on the main thread.
        activity.runOnUiThread(() -> {
            activity.campaignBadgeCount = bottomBar.getCampaignsCount();
            activity.notifsBadgeCount = bottomBar.getNotificationsCount();
            // Example: 3 campaigns and 0 notifications shows 3 on the campaign icon and removes
            // the notification badge.
            updateBadge(R.id.campaign_icon, activity.campaignBadgeCount);
            updateBadge(R.id.notifs_icon, activity.notifsBadgeCount);
        });
    }

    /**
     * A count of 0 takes the badge away; any other count replaces it.
     */
    public final void updateBadge(int itemId, int count) {
        // Any non-zero count, negative included, shows a badge.
        if (count != 0) {
            BottomMenuHelper.showBadge(activity, activity.bottomNavigation, itemId, count);
        } else {
            BottomMenuHelper.removeBadge(activity.bottomNavigation, itemId);
        }
    }

    @Override
    public void onError(String errorMessage) {
        Timber.e(errorMessage);
    }
}
