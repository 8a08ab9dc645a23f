/*
 * Runs the device as a Bluetooth LE peripheral: it opens a GATT server, builds services whose
 * characteristics can be read, written and notified, advertises their UUIDs, and pushes queued
 * values to connected clients. registerService fills the shared services list, which
 * setCharacteristicValues searches and startAdvertising advertises, so services must be registered
 * before advertising starts. Values flow from setCharacteristicValues through the pendingValues
 * queue into notifyPendingValues, paced by notificationsInFlight and the onNotificationSent
 * callback. Client writes go through gattCallback to the write subscriber, and stopAdvertising
 * clears the server, services and queue together.
 */
package landador.core.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.ParcelUuid

import landador.core.ble.model.State
import landador.core.ble.model.configuration.AdvertisementConfiguration
import landador.core.ble.model.configuration.CharacteristicConfiguration
import landador.core.ble.model.configuration.ServiceConfiguration
import landador.core.utils.applicationContext

import java.util.LinkedList
import java.util.Queue
import java.util.UUID

@SuppressLint("MissingPermission")
class PeripheralManager {

    /**
     * Null when applicationContext is null or the system service is absent; every Bluetooth call
     * below then does nothing.
     */
    private var bluetoothManager: BluetoothManager? = applicationContext?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
    private lateinit var stateUpdatesSubscription: (State) -> Unit
    /**
     * Receives the written characteristic's UUID string and bytes; while null, writes are still
     * acknowledged but not forwarded.
     */
    private var writeSubscription: ((String, ByteArray) -> Unit)? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    /**
     * Every service built by registerService since the last stopAdvertising, kept even when no
     * server was open to add it to.
     */
    private var services: MutableList<BluetoothGattService> = mutableListOf()
    /**
     * First-in, first-out queue of values that notifyPendingValues has not applied yet.
     */
    private var pendingValues: Queue<Pair<BluetoothGattCharacteristic, ByteArray>> = LinkedList<Pair<BluetoothGattCharacteristic, ByteArray>>()
    /**
     * Notifications handed to the stack that onNotificationSent has not reported yet.
     */
    private var notificationsInFlight = 0
    /**
     * Completion of the latest registerService call; onServiceAdded runs it and clears it, so it
     * fires at most once.
     */
    private var serviceAddedCallback: (() -> Unit)? = null

    fun registerService(configuration: ServiceConfiguration, characteristicConfigurations: Array<CharacteristicConfiguration>, completion: () -> Unit) {
        serviceAddedCallback = completion

        // Opens a server here when none is open: none was opened at construction, for example
        // because the manager was missing then, or stopAdvertising closed it.
        if (mBluetoothGattServer == null) {
            mBluetoothGattServer = bluetoothManager?.openGattServer(applicationContext, gattCallback)
        }

        // Create Service
        val type = if (configuration.isPrimary) BluetoothGattService.SERVICE_TYPE_PRIMARY else BluetoothGattService.SERVICE_TYPE_SECONDARY
        // UUID.fromString throws IllegalArgumentException for a malformed string, before anything
        // is stored.
        val service = BluetoothGattService(UUID.fromString(configuration.uuid), type)
        services.add(service)

        // Create Characteristics
        characteristicConfigurations.forEach {
            // Each characteristic gets the same properties and permissions; its configuration
            // contributes only the UUID.
            val characteristic = BluetoothGattCharacteristic(UUID.fromString(it.uuid), BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

            // Subscribe to notifications
            characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))

            service.addCharacteristic(characteristic)
        }

        // Adding is asynchronous, so completion runs from onServiceAdded; with no server open,
        // nothing is added and the completion stays pending.
        mBluetoothGattServer?.addService(service)
    }

    /**
     * Looks up the characteristic across all registered services, queues each value in list order
     * and starts sending; an unknown UUID drops the values without error.
     */
    fun setCharacteristicValues(uuid: String, data: List<ByteArray>) {

        val identifier = UUID.fromString(uuid)
        var characteristic: BluetoothGattCharacteristic? = null

        // The first characteristic with a matching UUID wins
        services.forEach { service ->
            service.characteristics.forEach {
                // The null check keeps the first match, so a UUID repeated in a later service is
                // never updated.
                if (characteristic == null && it.uuid == identifier) characteristic = it
            }
        }

        characteristic?.let {
            data.forEach { value -> pendingValues.add(Pair(it, value)) }
            notifyPendingValues()
        }
    }

    /**
     * Values are applied in list order; the last one remains as the characteristic value. The stack
     * takes one notification per device at a time, so the next value waits until onNotificationSent
     * has reported every notification in flight.
     */
    private fun notifyPendingValues() {
        // With no server or no connected device, no send succeeds and the counter stays 0, so the
        // loop drains the queue at once: queued A, B, C leave C as the value. With two devices, A
        // goes to both, the counter reaches 2, and B waits for two onNotificationSent calls.
        while (notificationsInFlight == 0) {
            val (characteristic, value) = pendingValues.poll() ?: return
            // The three-argument notifyCharacteristicChanged sends the stored value, and read
            // requests also return it, so it is set before sending.
            characteristic.value = value

            mBluetoothGattServer?.let { server ->
                (bluetoothManager?.getConnectedDevices(BluetoothProfile.GATT) as List<BluetoothDevice>).forEach { device ->
                    val sent = server.notifyCharacteristicChanged(device, characteristic, false)
                    println("Characteristic Write Request  " + sent.toString())
                    // Only notifications the stack accepted are counted, so a refused send never
                    // blocks the queue.
                    if (sent) notificationsInFlight++
                }
            }
        }
    }

    fun startAdvertising(configuration: AdvertisementConfiguration) {

        val advertiser = bluetoothManager?.adapter?.bluetoothLeAdvertiser
        // Kept so stopAdvertising can stop the same advertiser.
        this.advertiser = advertiser

        // Null when there is no manager or adapter, or the adapter cannot advertise, for example
        // while Bluetooth is off.
        if (advertiser == null) {
            println("Failed to create advertiser")
            return
        }

        // Timeout 0 means no time limit; connectable lets clients reach the GATT server.
        val advertiseSettings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setConnectable(true)
            .setTimeout(0)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .build()

        var advertiseData = AdvertiseData.Builder()
            .setIncludeDeviceName(true)
            .setIncludeTxPowerLevel(false)

        // Only services registered before this call are advertised; a name plus several 128-bit
        // UUIDs can exceed the advertisement size, which mAdvertiseCallback then reports as a
        // failure.
        services.forEach { advertiseData = advertiseData.addServiceUuid(ParcelUuid(it.uuid)) }

        // The result arrives later through mAdvertiseCallback.
        advertiser.startAdvertising(advertiseSettings, advertiseData.build(), mAdvertiseCallback)
    }

    fun stopAdvertising() {
        // Closing the GATT server here also drops connected clients, not just the advertisement.
        // The server goes with its services and pending notifications, so registering a service
        // again opens a new one.
        mBluetoothGattServer?.close()
        mBluetoothGattServer = null
        services.clear()
        pendingValues.clear()
        // Reset so notifications on a new server do not wait for callbacks from the closed one.
        notificationsInFlight = 0
        advertiser?.stopAdvertising(mAdvertiseCallback)
    }

    /**
     * Delivers the adapter state once, at call time; turning-on and turning-off states map to
     * Unknown, and nothing is delivered when there is no adapter.
     */
    fun subscribeToStateUpdates(subscription: (State) -> Unit) {
        stateUpdatesSubscription = subscription
        // TODO: What about 'Resetting', 'Unknown' and 'Unsupported'?
        bluetoothManager?.adapter?.state?.let { adapterState ->
            val state = when (adapterState) {
                BluetoothAdapter.STATE_OFF -> State.PoweredOff
                BluetoothAdapter.STATE_ON -> State.PoweredOn
                else -> State.Unknown
            }
            stateUpdatesSubscription.invoke(state)
        }
    }

    /**
     * Replaces any earlier write subscriber.
     */
    fun subscribeToWriteRequests(subscription: (String, ByteArray) -> Unit) {
        writeSubscription = subscription
    }

    private val gattCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> println("BluetoothDevice CONNECTED: $device")
                BluetoothProfile.STATE_DISCONNECTED -> println("BluetoothDevice DISCONNECTED: $device")
            }
        }

        override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) {
            // Answers with the characteristic's current stored value; the response reports offset
            // 0.
            println(" Characteristic Read Request  " + mBluetoothGattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, characteristic.value).toString())
        }

        override fun onDescriptorReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, descriptor: BluetoothGattDescriptor) {
            // Descriptor reads succeed with an empty value.
            println(" Descriptor Read Request  " + mBluetoothGattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null).toString())
        }

        override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value)

            // The subscriber runs before the response is sent.
            writeSubscription?.invoke(characteristic.uuid.toString(), value)

            if (responseNeeded) mBluetoothGattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
        }

        override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
            // Subscribing is only logged; notifyPendingValues sends to every connected device,
            // whether subscribed or not.
            if (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.contentEquals(value)) println("Subscribe device to notifications: $device")

            if (responseNeeded) println(" Descriptor Write Request  " + mBluetoothGattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null).toString())
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            super.onNotificationSent(device, status)
            println(" Notification Sent")
            // The guard keeps the counter from going below zero, for example when stopAdvertising
            // reset it while a notification was still pending.
            if (notificationsInFlight > 0) notificationsInFlight--
            notifyPendingValues()
        }

        override fun onServiceAdded(status: Int, service: BluetoothGattService?) {
            super.onServiceAdded(status, service)
            // Runs whatever status reports, including a failed add.
            serviceAddedCallback?.invoke()
            serviceAddedCallback = null
        }
    }

    /**
     * Initializers run in declaration order, so gattCallback is already set when it is passed
     * here.
     */
    private var mBluetoothGattServer: BluetoothGattServer? = bluetoothManager?.openGattServer(applicationContext, gattCallback)

    /**
     * The same instance is passed to start and stop so that stopAdvertising ends the advertisement
     * started with it.
     */
    private val mAdvertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            println("Advertise Started.")
        }

        override fun onStartFailure(errorCode: Int) {
            println("Advertise Failed: $errorCode")
        }
    }
}
