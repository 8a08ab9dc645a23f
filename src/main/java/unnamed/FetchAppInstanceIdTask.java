package unnamed;

import com.google.android.gms.internal.measurement.zzbr;
import com.google.android.gms.internal.measurement.zzm;

/**
 * Requests the cached app instance ID. On failure the callback receives null instead.
 */
public final class FetchAppInstanceIdTask extends AsyncMeasurementTask {
    public final zzm callback;
    public final zzbr measurement;

    public FetchAppInstanceIdTask(zzbr measurement, zzm zzm) {
        super(measurement, true);
        this.measurement = measurement;
        this.callback = zzm;
    }

    @Override
    public final void execute() {
        this.measurement.g.getCachedAppInstanceId(this.callback);
    }

    @Override
    public final void fail() {
        this.callback.zzb(null);
    }
}
