/*
 * Plays the desktop side of DesktopConnect over a Robolectric GATT server: each request is a write
 * to one characteristic, and the reply is read back from that characteristic's value. start builds
 * the PeripheralManager, and the shadow server's callback then confirms the service, which is
 * expected to start advertising. The requests run in one sequence because they share the one
 * characteristic and the same listener answers. They cover single-frame and two-frame requests, a
 * two-frame reply, a read request, a failing request and, last, the request that ends the
 * connection. The static gattServer helper is shared with PeripheralManagerTest.
 */
package landador.core.desktop_connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelUuid;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import landador.core.ble.PeripheralManager;
import landador.core.model.AccessPoint;
import landador.core.utils.AppContextKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The desktop writes request frames to the characteristic and gets the response frames back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DesktopConnectTest {

    /**
     * Reads the private mBluetoothGattServer field by reflection, so renaming that field breaks
     * both tests with NoSuchFieldException. It returns whatever server the manager holds at the
     * moment of the call, which is why callers fetch it again after a new registration.
     */
    public static BluetoothGattServer gattServer(PeripheralManager manager) throws Exception {
        Field field = PeripheralManager.class.getDeclaredField("mBluetoothGattServer");
        field.setAccessible(true);
        return (BluetoothGattServer) field.get(manager);
    }

    @Test
    public void answersTheDesktopsRequestsAndEndsOnConnectionStatus() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AppContextKt.setApplicationContext(application);
        BluetoothManager bluetoothManager = application.getSystemService(BluetoothManager.class);
        shadowOf(bluetoothManager.getAdapter()).setState(BluetoothAdapter.STATE_ON);
        // The fixed address only gives the shadow a device object to pass into the callbacks; no
        // radio is involved.
        BluetoothDevice desktop = bluetoothManager.getAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Registers the desktop with the shadow manager as connected on the GATT profile, so
        // connection-state and connected-device lookups on that manager report it.
        shadowOf(bluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, desktop);
        boolean[] ended = {false};

        DesktopConnect desktopConnect = new DesktopConnect();
        // The listener supplies the answers (the access point's two values and the token) and
        // records onConnectionEnd in the flag.
        desktopConnect.start(new DesktopConnectListener() {
            @Override
            public AccessPoint onGetAccessPoint() {
                return new AccessPoint("Cafe", "pass1234");
            }

            @Override
            public String onGetAPICredentials() {
                return "token-0123456789-abcdefghij";
            }

            @Override
            public void onConnectionEnd() {
                ended[0] = true;
            }
        });
        // The server comes from the manager that start created and already holds the service at
        // this point.
        BluetoothGattServer server = gattServer(desktopConnect.getPeripheralManager());
        BluetoothGattCharacteristic characteristic = server
                .getService(UUID.fromString("185D3948-0E05-44D1-98AD-413DB48205CA"))
                .getCharacteristic(UUID.fromString("A18D2F0D-5EE6-4D1A-A300-96EC87D1692E"));

        // Once the Bluetooth stack reports the service added, the service is advertised.
        shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, characteristic.getService());
        assertEquals(List.of(new ParcelUuid(characteristic.getService().getUuid())),
                shadowOf(bluetoothManager.getAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids());

        // After the request id the arguments are: not a prepared write, response needed, offset 0,
        // then the frame. Here {0x03, 1} is expected to come back as frame 0x83, count 1, carrying
        // the access point's first value, Cafe.
        shadowOf(server).notifyOnCharacteristicWriteRequest(desktop, 1, characteristic, false, true, 0, new byte[]{0x03, 1});
        assertArrayEquals(frame(0x83, 1, "Cafe"), characteristic.getValue());

        // Same pattern for 0x04: the reply header is 0x84 and carries the second value, pass1234;
        // in both cases the reply header is the request byte with the high bit set.
        shadowOf(server).notifyOnCharacteristicWriteRequest(desktop, 2, characteristic, false, true, 0, new byte[]{0x04, 1});
        assertArrayEquals(frame(0x84, 1, "pass1234"), characteristic.getValue());
        // The desktop reads the characteristic: the response carries its value.
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(desktop, 7, 0, characteristic);
        List<byte[]> responses = shadowOf(server).getResponses();
        assertArrayEquals(frame(0x84, 1, "pass1234"), responses.get(responses.size() - 1));

        // 2 header bytes + 27 token bytes make two frames; the second one carries the last 9 bytes.
        shadowOf(server).notifyOnCharacteristicWriteRequest(desktop, 3, characteristic, false, true, 0, new byte[]{0x01, 1});
        // Only the last frame stays on the characteristic. Worked: 2 + 27 = 29 bytes, and the
        // second frame holds 9 of them, so the first holds 20; those 9 are abcdefghij without its
        // first letter, hence substring(1).
        assertArrayEquals("abcdefghij".substring(1).getBytes(StandardCharsets.UTF_8), characteristic.getValue());

        // A request in two frames is answered once complete.
        shadowOf(server).notifyOnCharacteristicWriteRequest(desktop, 4, characteristic, false, true, 0, new byte[]{0x03, 2, 7});
        // The first write announced 2 frames and carried one data byte; this write supplies the
        // second, and only after it is the 0x83 reply expected.
        shadowOf(server).notifyOnCharacteristicWriteRequest(desktop, 5, characteristic, false, true, 0, new byte[]{8});
        assertArrayEquals(frame(0x83, 1, "Cafe"), characteristic.getValue());

        // A request that fails (the place identifier is not served) leaves the next one answered.
        assertThrows(Exception.class, () -> shadowOf(server).notifyOnCharacteristicWriteRequest(desktop, 8, characteristic, false, true, 0, new byte[]{0x02, 1}));
        // The exception propagates out of the shadow's notify call into the test; this next 0x04
        // request must still get its normal reply, so a failed request may not block the ones
        // after it.
        shadowOf(server).notifyOnCharacteristicWriteRequest(desktop, 9, characteristic, false, true, 0, new byte[]{0x04, 1});
        assertArrayEquals(frame(0x84, 1, "pass1234"), characteristic.getValue());

        // Last, a 0x05 frame is expected to end the connection through the listener's
        // onConnectionEnd.
        shadowOf(server).notifyOnCharacteristicWriteRequest(desktop, 6, characteristic, false, true, 0, new byte[]{0x05, 1});
        assertTrue(ended[0]);
    }

    /**
     * Builds an expected reply: header byte, count byte, then the UTF-8 text. copyOf pads the two
     * header bytes with zeros to full length, and arraycopy fills the text in from index 2, so
     * (0x83, 1, "Cafe") gives six bytes: 0x83, 1, C, a, f, e. The int header is cast to byte, so
     * 0x83 is stored as -125.
     */
    private static byte[] frame(int header, int count, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] frame = Arrays.copyOf(new byte[]{(byte) header, (byte) count}, 2 + data.length);
        System.arraycopy(data, 0, frame, 2, data.length);
        return frame;
    }
}
