/*
 * Callback for the mark-all-read request of the notifications screen. Success resets both the
 * count field on MainActivity and the badge view, so the stored count and the badge agree.
 */
package unnamed;

import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.fragments.notifications.NotificationsFragment;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.BottomMenuHelper;

import timber.log.Timber;

/**
 * Once the server has marked every notification read, the notification badge of the bottom bar is
 * cleared.
 */
public class ReadAllNotificationsListener implements DataObjectListener {

    public final NotificationsFragment fragment;

    public ReadAllNotificationsListener(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        Timber.d("Notifications read : %s", objectToInflate);
        // The cast assumes MainActivity is the host. A detached fragment returns null, and then
        // nothing changes.
        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity != null) {
            activity.notifsBadgeCount = 0;
            BottomMenuHelper.removeBadge(activity.bottomNavigation, R.id.notifs_icon);
        }
    }

    @Override
    public void onError(String errorMessage) {
        Timber.e(errorMessage);
    }
}
