/*
 * Click listener for a list dialog on the map screen; which is the position of the tapped item.
 */
package unnamed;

import android.Manifest;
import android.content.DialogInterface;

import com.landador.app.fragments.places.MapPlacesFragment;

/**
 * Items of the map's location dialog: "accept" asks for the location permissions with request code
 * 44, whose grant MapPlacesFragment.onRequestPermissionsResult turns into a device location lookup;
 * "cancel" closes the dialog.
 */
public class EnableGpsDialogListener implements DialogInterface.OnClickListener {

    public final MapPlacesFragment fragment;

    public EnableGpsDialogListener(MapPlacesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Any other value, including the dialog's negative button constants, matches no case
            // and is ignored.
            case 0:
                // Asking through the fragment sends the result to the fragment's
                // onRequestPermissionsResult rather than the activity's.
                fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 44);
                break;
            case 1:
                dialog.dismiss();
                break;
        }
    }
}
