/*
 * Reuses the encrypted Wi-Fi popup's image-load listener for the welcome-back popup, because both
 * layouts share the same progress bar.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.landador.app.activities.MainActivity;

/**
 * Glide listener for the place picture of the welcome-back popup. The popup has the same progress
 * bar as the encrypted Wi-Fi popup, so it is handled the same way.
 */
public class WelcomeBackImageListener extends CryptedWifiImageListener {

    /**
     * Passes the popup layout and image view straight to the parent, which does all of the
     * handling.
     */
    public WelcomeBackImageListener(MainActivity activity, View popupLayout, ImageView imageView) {
        super(activity, popupLayout, imageView);
    }
}
