/*
 * Runs the desktop side of a Bluetooth LE link. Once the radio reports PoweredOn, it registers one
 * primary service with one characteristic. Requests arrive as writes to that characteristic, and
 * answers go back by setting the characteristic's values. IncomingMessage reassembles the written
 * frames, a complete request goes to RequestHandler, and OutgoingMessage splits the response back
 * into frames. start must be called before any traffic is handled, and stop clears the handler and
 * any half-built message.
 */
package landador.core.desktop_connect

import landador.core.ble.PeripheralManager
import landador.core.ble.model.AttributePermission
import landador.core.ble.model.CharacteristicProperty
import landador.core.ble.model.State
import landador.core.ble.model.configuration.CharacteristicConfiguration
import landador.core.ble.model.configuration.ServiceConfiguration
import landador.core.utils.Log
import landador.core.utils.toHex
import unnamed.ServiceRegistrationListener

import kotlin.ExperimentalMultiplatform
import kotlin.ExperimentalStdlibApi

/**
 * DesktopConnect advertises a Bluetooth LE service through which a mobile
 * app sends requests to this side and receives the responses.
 */
@ExperimentalMultiplatform
@ExperimentalStdlibApi
class DesktopConnect {
    /**
     * Holds the partly reassembled request between write callbacks; it is null when no message is
     * in progress.
     */
    private var incomingMessage: IncomingMessage? = null
    private var requestHandler: RequestHandler? = null
    private var started = false
    private val serviceUuid = "185D3948-0E05-44D1-98AD-413DB48205CA"
    private val characteristicUuid = "A18D2F0D-5EE6-4D1A-A300-96EC87D1692E"
    val peripheralManager = PeripheralManager()

    /**
     * Appends one written frame. When the frame count from the header has been reached, the
     * request is passed to the handler and any response is written back.
     */
    private fun didReceiveFrame(bytes: ByteArray) {
        if(incomingMessage == null){
            incomingMessage = IncomingMessage()
        }
        Log.verbose("[DesktopConnect] - Received frame: ${toHex(bytes)}")
        incomingMessage!!.append(bytes)
        if(incomingMessage!!.isComplete()){
            val request = incomingMessage!!.getRequest()
            // Dropped before the request is handled, so a request whose handling throws does not
            // keep later frames from starting a new message.
            incomingMessage = null
            if(request != null) {
                val response = requestHandler?.responseForRequest(request)
                // Nothing is sent when no handler is set, for example after stop, or when the
                // handler returns no response.
                if(response != null){
                    Log.debug("[DesktopConnect] - Sending response for request: ${response.request})")
                    val frames = OutgoingMessage(response).getFrames()
                    Log.verbose("[DesktopConnect] - Sending frames: ${frames.map { toHex(it) }}")
                    peripheralManager.setCharacteristicValues(characteristicUuid, frames)
                }
            }
        }
    }

    /**
     * Called on every PoweredOn state update, so the service is registered again each time the
     * radio comes back on.
     */
    private fun startServiceAdvertisement(){
        System.out.println("start Service Advertisement")
        val service = ServiceConfiguration(uuid = serviceUuid, isPrimary = true)
        val characteristic = CharacteristicConfiguration(
            uuid = characteristicUuid,
            properties = arrayOf(
                CharacteristicProperty.Notify,
                CharacteristicProperty.Write,
                CharacteristicProperty.Read
            ),
            permissions = arrayOf(
                AttributePermission.ReadEncryptionRequired,
                AttributePermission.WriteEncryptionRequired
            )
        )
        peripheralManager.registerService(
            configuration = service,
            characteristicConfigurations = arrayOf(characteristic),
            completion = ServiceRegistrationListener(this)
        )
    }

    fun start(listener: DesktopConnectListener){
        // Repeated calls are ignored until stop resets started, so the subscriptions are made only
        // once per start.
        if(started) return
        started = true
        requestHandler = RequestHandler(listener = listener)
        peripheralManager.subscribeToStateUpdates {
            if(it == State.PoweredOn) startServiceAdvertisement()
        }
        peripheralManager.subscribeToWriteRequests { _, value ->
            if(value != null) didReceiveFrame(bytes = value)
        }
    }

    /**
     * Drops the handler and any unfinished message, and resets started so that a later start
     * subscribes again.
     */
    fun stop(){
        peripheralManager.stopAdvertising()
        requestHandler = null
        this.incomingMessage = null
        started = false
    }
}
