package unnamed;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.internal.location.zzaz;
import com.google.android.gms.location.LocationCallback;

/**
 * The listener key pairs the callback object with the LocationCallback type name. Registering the
 * same callback again therefore yields an equal key.
 */
public final class RegisterLocationCallback extends LocationApiCall {
    public final LocationCallback callback;

    public RegisterLocationCallback(GoogleApiClient googleApiClient, LocationCallback locationCallback) {
        super(googleApiClient);
        this.callback = locationCallback;
    }

    @Override
    public final void doExecute(Api.AnyClient anyClient) {
        ((zzaz) anyClient).zzH(ListenerHolders.createListenerKey(this.callback, LocationCallback.class.getSimpleName()), new OperationResultCallback(this));
    }
}
