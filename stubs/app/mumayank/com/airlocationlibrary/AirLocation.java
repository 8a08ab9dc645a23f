/*
 * Stand-in for AirLocation (mumayank, not served). Gets the device's location from Android's own
 * LocationManager and answers on the main thread: the newest last known fix of the enabled
 * providers, else the first fix one of them reports. Fails with LOCATION_PERMISSION_NOT_GRANTED
 * when no location permission is granted (after asking for it, if asked to ask) and with
 * LOCATION_OFF when location is switched off. It asks for the most precise enabled provider either
 * way, so the "optimization" flag changes nothing here, and it starts nothing for a result.
 */
package mumayank.com.airlocationlibrary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import java.util.List;

public class AirLocation {

    private static final int REQUEST_CODE_PERMISSIONS = 1235;
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Activity activity;
    private final Callbacks callbacks;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public AirLocation(Activity activity, boolean shouldWeRequestPermissions, boolean shouldWeRequestOptimization,
                       Callbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
        if (hasPermission()) {
            locate();
        } else if (shouldWeRequestPermissions) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        } else {
            fail(LocationFailedEnum.LOCATION_PERMISSION_NOT_GRANTED);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_PERMISSIONS) {
            return;
        }
        if (hasPermission()) {
            locate();
        } else {
            fail(LocationFailedEnum.LOCATION_PERMISSION_NOT_GRANTED);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing of this stand-in is started for a result.
    }

    private boolean hasPermission() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    private void locate() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        if (!LocationManagerCompat.isLocationEnabled(locationManager) || providers.isEmpty()) {
            fail(LocationFailedEnum.LOCATION_OFF);
            return;
        }
        Location newest = null;
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest != null) {
            Location found = newest;
            mainThread.post(() -> callbacks.onSuccess(found));
            return;
        }
        String provider = providers.contains(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : providers.contains(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                : providers.get(0);
        locationManager.requestLocationUpdates(provider, 0L, 0f, new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                locationManager.removeUpdates(this);
                callbacks.onSuccess(location);
            }
        }, Looper.getMainLooper());
    }

    private void fail(LocationFailedEnum reason) {
        mainThread.post(() -> callbacks.onFailed(reason));
    }

    public enum LocationFailedEnum {
        LOCATION_PERMISSION_NOT_GRANTED,
        LOCATION_OFF
    }

    public interface Callbacks {
        void onSuccess(@NonNull Location location);

        void onFailed(@NonNull LocationFailedEnum locationFailedEnum);
    }
}
