package unnamed;

import com.google.android.gms.internal.measurement.zzbr;

/**
 * Holds the interceptor until execute passes it to service.g.setEventInterceptor.
 */
public final class SetEventInterceptorTask extends MeasurementTask {
  public final zzbr service;
  public final EventInterceptor interceptor;

  public SetEventInterceptorTask(zzbr service, EventInterceptor interceptor) {
    super(service, true);
    this.service = service;
    this.interceptor = interceptor;
  }

  @Override
  public final void execute() {
    service.g.setEventInterceptor(interceptor);
  }
}
