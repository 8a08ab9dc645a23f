/*
 * Callback for the request that fetches the signed-in user. The onBoarded flag is fixed when the
 * listener is built and picks the next screen; both screens get the user id as their "id"
 * argument. The id is written to the activity field and to shared preferences before any
 * navigation, so screens opened next can read it.
 */
package unnamed;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.activities.MainActivity;
import com.landador.app.beans.Me;
import com.landador.app.fragments.auth.SignUpFragment;
import com.landador.app.fragments.places.MapPlacesFragment;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.UtilsView;

import timber.log.Timber;

/**
 * Runs after the login exchange: stores the signed-in user's id, then opens the map screen when the
 * account is onboarded, otherwise the sign-up screen.
 */
public class MeResponseListener implements DataObjectListener {

    public final MainActivity activity;
    public final boolean onBoarded;

    public MeResponseListener(MainActivity activity, boolean onBoarded) {
        this.activity = activity;
        this.onBoarded = onBoarded;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        Me me = (Me) objectToInflate;
        Timber.d("Me : %s", me);

        // The id is stored where the bottom navigation and the ownership checks read it.
        activity.myId = me.getId();
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        activity.sharedPreferences.edit().putString("id", me.getId()).apply();

        Bundle bundle = new Bundle();
        bundle.putString("id", me.getId());

        if (onBoarded) {
            // The whole back stack is cleared first, so back from the map does not return to the
            // sign-in screens.
            activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // The status bar turns white only on the way to the map screen.
            UtilsView.setStatusBarColor(activity, R.color.white);

            Fragment mapPlacesFragment = new MapPlacesFragment();
            mapPlacesFragment.setArguments(bundle);
            ((Application) activity.getApplication()).setRightFragment(activity, mapPlacesFragment, R.id.fragment_container);
        } else {
            // In the sign-up branch the back stack is kept, so back still leads to the earlier
            // screens.
            Fragment signUpFragment = new SignUpFragment();
            signUpFragment.setArguments(bundle);
            ((Application) activity.getApplication()).setRightFragment(activity, signUpFragment, R.id.fragment_container);
        }
    }

    @Override
    public void onError(String errorMessage) {
        // On error nothing is stored and no screen is opened.
        Timber.e(errorMessage);
    }
}
