/*
 * Dexter listener shared by four screens. Each screen is stored as a plain Fragment. When the
 * camera permission is granted, the listener tests the fragment's concrete type and calls that
 * screen's static camera starter with it. A denial only leads anywhere when it is permanent, and a
 * rationale request is passed straight through.
 */
package unnamed;

import androidx.fragment.app.Fragment;

import com.landador.app.fragments.auth.SignUpFragment;
import com.landador.app.fragments.events.AddNewEventFragment;
import com.landador.app.fragments.places.AddNewPlaceFragment;
import com.landador.app.fragments.posts.AddNewPostFragment;
import com.landador.app.utils.UtilsView;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

/**
 * Camera permission outcome for the four screens that take a picture. A grant starts that screen's
 * camera; a permanent denial offers the app settings, since the system will not ask again.
 */
public class CameraPermissionListener implements PermissionListener {

    /**
     * Typed as Fragment because the denial path needs only getActivity(); the constructors admit
     * just the four screens that onPermissionGranted handles.
     */
    public final Fragment fragment;

    public CameraPermissionListener(AddNewPlaceFragment fragment) {
        this.fragment = fragment;
    }

    public CameraPermissionListener(SignUpFragment fragment) {
        this.fragment = fragment;
    }

    public CameraPermissionListener(AddNewPostFragment fragment) {
        this.fragment = fragment;
    }

    public CameraPermissionListener(AddNewEventFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
        // The instanceof chain selects the one static helper that matches the stored screen, and
        // each helper receives the fragment it acts on.
        if (fragment instanceof AddNewPlaceFragment) {
            AddNewPlaceFragment.openCamera((AddNewPlaceFragment) fragment);
        } else if (fragment instanceof SignUpFragment) {
            SignUpFragment.launchCameraIntent((SignUpFragment) fragment);
        } else if (fragment instanceof AddNewPostFragment) {
            AddNewPostFragment.launchCamera((AddNewPostFragment) fragment);
        } else if (fragment instanceof AddNewEventFragment) {
            AddNewEventFragment.captureImageFromCamera((AddNewEventFragment) fragment);
        }
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        // A plain denial does nothing.
        if (response.isPermanentlyDenied()) {
            UtilsView.showSettingsDialog(fragment.getActivity());
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        // The request continues without showing any rationale first.
        token.continuePermissionRequest();
    }
}
