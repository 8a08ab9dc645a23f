/*
 * A no-argument callback run after the desktop-connect service is registered. It starts BLE
 * advertising through the session's peripheral manager.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import landador.core.ble.model.configuration.AdvertisementConfiguration;
import landador.core.desktop_connect.DesktopConnect;

/**
 * Runs once the desktop-connect service is registered on the GATT server: starts advertising it.
 */
public class ServiceRegistrationListener implements Function0<Unit> {

    public final DesktopConnect desktopConnect;

    public ServiceRegistrationListener(DesktopConnect desktopConnect) {
        this.desktopConnect = desktopConnect;
    }

    @Override
    public Unit invoke() {
        // Advertising is started only from here, so it never begins before registration has
        // finished.
        desktopConnect.getPeripheralManager().startAdvertising(new AdvertisementConfiguration("DesktopConnect"));
        // Function0<Unit> must return a value, and Unit.INSTANCE is the Kotlin unit.
        return Unit.INSTANCE;
    }
}
