/*
 * Handles the sign-up response by saving the returned id to the fragment's preferences and then
 * choosing the next screen from the onboarded flag. An onboarded user gets an emptied back stack,
 * a white status bar and a MapPlacesFragment; otherwise a new SignUpFragment is shown. Both
 * receive the id in a bundle under the key "id". Errors are only logged.
 */
package unnamed;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.landador.app.Application;
import com.landador.app.R;
import com.landador.app.beans.OnBoardedState;
import com.landador.app.fragments.auth.SignUpFragment;
import com.landador.app.fragments.places.MapPlacesFragment;
import com.landador.app.requests.DataObjectListener;
import com.landador.app.utils.UtilsView;

import timber.log.Timber;

public class SignUpResponseListener implements DataObjectListener {

    public final SignUpFragment fragment;

    public SignUpResponseListener(SignUpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object objectToInflate) {
        // The cast assumes the request returns an OnBoardedState; any other object throws
        // ClassCastException.
        OnBoardedState onBoardedState = (OnBoardedState) objectToInflate;
        String id = onBoardedState.getId();

        Timber.d("MY_ID sign up : %s", onBoardedState.getId());

        // The id is saved before any navigation and even when the fragment has no activity;
        // apply() writes asynchronously.
        fragment.preferences.edit().putString("id", onBoardedState.getId()).apply();

        boolean onBoarded = onBoardedState.isOnBoarded();
        Timber.d("onBoarded : %s", onBoardedState.isOnBoarded());
        Bundle bundle = new Bundle();
        bundle.putString("id", id);

        // Without a host activity no navigation happens, although the id has already been saved.
        if (fragment.getActivity() != null) {
            if (onBoarded) {
                Timber.d("to MapPlacesFragment");

                // Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back
                // stack, so Back cannot return to earlier screens.
                fragment.getActivity().getSupportFragmentManager()
                        .popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                UtilsView.setStatusBarColor(fragment.getActivity(), R.color.white);

                Fragment mapPlaceFragment = new MapPlacesFragment();
                mapPlaceFragment.setArguments(bundle);
                ((Application) fragment.getActivity().getApplication()).setRightFragment(fragment.getActivity(), mapPlaceFragment, R.id.fragment_container);
            } else {
                Timber.d("to SignUpFragment");

                // Not onboarded: a fresh SignUpFragment receives the same id bundle and is placed
                // in the same container.
                Fragment signUpFragment = new SignUpFragment();
                signUpFragment.setArguments(bundle);
                ((Application) fragment.getActivity().getApplication()).setRightFragment(fragment.getActivity(), signUpFragment, R.id.fragment_container);
            }
        }
    }

    @Override
    public void onError(String errorMessage) {
        // Nothing is shown to the user on failure; the message only goes to the log.
        Timber.e(errorMessage);
    }
}
