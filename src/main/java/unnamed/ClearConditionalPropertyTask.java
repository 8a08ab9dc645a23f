package unnamed;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzbr;

/**
 * Holds its arguments until execute forwards them unchanged to
 * service.g.clearConditionalUserProperty.
 */
public final class ClearConditionalPropertyTask extends MeasurementTask {
  public final Bundle params;
  public final String name;
  public final zzbr service;
  public final String origin;

  public ClearConditionalPropertyTask(zzbr service, String name, String origin, Bundle params) {
    super(service, true);
    this.service = service;
    this.name = name;
    this.origin = origin;
    this.params = params;
  }

  @Override
  public final void execute() {
    service.g.clearConditionalUserProperty(name, origin, params);
  }
}
