/*
 * Describes a GATT service by its UUID string and whether it is primary.
 */
package landador.core.ble.model.configuration

data class ServiceConfiguration(
    val uuid: String,
    val isPrimary: Boolean
)
