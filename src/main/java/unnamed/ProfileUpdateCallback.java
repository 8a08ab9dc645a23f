/*
 * Callback of the profile update request sent from the verification-code screen. Both outcomes
 * reset the progress bar and the button label. Success then replaces the screen with
 * ProfileFragment through Application.setLeftFragment; an error shows the shared error message
 * instead.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.fragments.profile.ProfileFragment;
import com.landador.app.fragments.profile.ProfileVerificationCodeFragment;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.ErrorMessage;

import timber.log.Timber;

/**
 * Result of sending the verified phone number to the server: back to the profile screen. On error
 * the button is restored so the user can try again.
 */
public class ProfileUpdateCallback implements DataObjectListener {

    public final ProfileVerificationCodeFragment fragment;

    public ProfileUpdateCallback(ProfileVerificationCodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        // The response must be a String, or the cast throws; it is only logged.
        Timber.d((String) objectToInflate);
        FragmentActivity activity = fragment.getActivity();
        // Without an activity the response causes no navigation.
        if (activity == null) return;
        fragment.progressBar.setVisibility(View.GONE);
        fragment.nextButton.setText(fragment.getString(R.string.continuer));

        // The profile screen gets the user id, as the bottom navigation gives it.
        Bundle bundle = new Bundle();
        // The id is read from the "LandaDorActions" preferences; if it is missing, the profile
        // gets an empty id.
        bundle.putString("id", activity.getSharedPreferences("LandaDorActions", Context.MODE_PRIVATE).getString("id", ""));
        Fragment profileFragment = new ProfileFragment();
        profileFragment.setArguments(bundle);
        ((Application) activity.getApplication()).setLeftFragment(activity, profileFragment, R.id.fragment_container);
    }

    @Override
    public void onError(String errorMessage) {
        Timber.e(errorMessage);
        // The isAdded check keeps getString and getActivity from running on a detached fragment,
        // where getString would throw.
        if (fragment.isAdded()) {
            fragment.progressBar.setVisibility(View.GONE);
            fragment.nextButton.setText(fragment.getString(R.string.continuer));
            ErrorMessage.display(fragment.getActivity());
        }
    }
}
