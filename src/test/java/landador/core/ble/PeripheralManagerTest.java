/*
 * Drives PeripheralManager under Robolectric through one full cycle: register a GATT service with
 * one readable characteristic, let the shadow server report it added, advertise, stop, then
 * register again. After each registerService the private GATT server is read through
 * DesktopConnectTest.gattServer, because the second registration is expected to produce a
 * different server object. The shadow's stored server callback stands in for the Bluetooth stack,
 * so registration only completes when the test calls onServiceAdded itself. The assertions cover
 * the state updates, the registration callback, the advertised service UUID, closing on stop and a
 * value update reaching the new server's characteristic.
 */
package landador.core.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import landador.core.ble.model.AttributePermission;
import landador.core.ble.model.CharacteristicProperty;
import landador.core.ble.model.State;
import landador.core.ble.model.configuration.AdvertisementConfiguration;
import landador.core.ble.model.configuration.CharacteristicConfiguration;
import landador.core.ble.model.configuration.ServiceConfiguration;
import landador.core.desktop_connect.DesktopConnectTest;
import landador.core.utils.AppContextKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/** The GATT service is registered and advertised on the device's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PeripheralManagerTest {

    @Test
    public void registersTheServiceThenAdvertisesIt() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Stored ahead of building the manager below, so the app-wide context points at the
        // Robolectric application for the whole test.
        AppContextKt.setApplicationContext(application);
        BluetoothManager bluetoothManager = application.getSystemService(BluetoothManager.class);
        // The shadow adapter is on before anyone subscribes, so the single state update expected
        // below is PoweredOn.
        shadowOf(bluetoothManager.getAdapter()).setState(BluetoothAdapter.STATE_ON);
        String serviceUuid = "185D3948-0E05-44D1-98AD-413DB48205CA";
        List<State> states = new ArrayList<>();
        // A one-element array because a Java lambda can only capture effectively final locals; the
        // registration callback flips its element.
        boolean[] registered = {false};

        String characteristicUuid = "A18D2F0D-5EE6-4D1A-A300-96EC87D1692E";
        CharacteristicConfiguration[] characteristics = {new CharacteristicConfiguration(characteristicUuid,
                new CharacteristicProperty[]{CharacteristicProperty.Read},
                new AttributePermission[]{AttributePermission.ReadEncryptionRequired})};

        PeripheralManager manager = new PeripheralManager();
        // A Kotlin function type seen from Java must return Unit, hence Unit.INSTANCE in each
        // lambda.
        manager.subscribeToStateUpdates(state -> { states.add(state); return Unit.INSTANCE; });
        manager.registerService(new ServiceConfiguration(serviceUuid, true), characteristics,
                () -> { registered[0] = true; return Unit.INSTANCE; });
        // Read right after registerService, since the server is expected to exist by then and
        // already hold the service before the stack confirms it.
        BluetoothGattServer server = DesktopConnectTest.gattServer(manager);
        BluetoothGattService service = server.getService(UUID.fromString(serviceUuid));
        // The Bluetooth stack reports the service as added.
        shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
        // Advertising starts only after the service is confirmed; the assertion below expects its
        // UUID in the advertised data.
        manager.startAdvertising(new AdvertisementConfiguration("Desk"));

        // Exactly one update: a repeated PoweredOn or any other state would fail the list
        // equality.
        assertEquals(List.of(State.PoweredOn), states);
        assertTrue(registered[0]);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(bluetoothManager.getAdapter().getBluetoothLeAdvertiser());
        assertEquals(List.of(new ParcelUuid(UUID.fromString(serviceUuid))), advertiser.getLastAdvertisingData().getServiceUuids());

        manager.stopAdvertising();
        // Stopping advertising is expected to close the GATT server as well, not just the
        // advertiser.
        assertTrue(shadowOf(server).isClosed());

        // Registered again after the stop: a new server, whose service takes the values set.
        registered[0] = false;
        manager.registerService(new ServiceConfiguration(serviceUuid, true), characteristics,
                () -> { registered[0] = true; return Unit.INSTANCE; });
        // Fetched again through reflection: the old reference is the closed server, so reusing it
        // would check the wrong object.
        BluetoothGattServer reopened = DesktopConnectTest.gattServer(manager);
        assertFalse(shadowOf(reopened).isClosed());
        BluetoothGattService reopenedService = reopened.getService(UUID.fromString(serviceUuid));
        shadowOf(reopened).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, reopenedService);
        assertTrue(registered[0]);
        // One byte array in the list; the assertion checks that it landed on the characteristic of
        // the reopened server's service, not the closed one.
        manager.setCharacteristicValues(characteristicUuid, List.of(new byte[]{7}));
        assertArrayEquals(new byte[]{7}, reopenedService.getCharacteristic(UUID.fromString(characteristicUuid)).getValue());
    }
}
