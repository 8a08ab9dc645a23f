/*
 * Holds the name to use when advertising as a Bluetooth LE peripheral.
 */
package landador.core.ble.model.configuration

data class AdvertisementConfiguration(
    val name: String
)
