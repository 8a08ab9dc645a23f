/*
 * Describes one GATT characteristic by its UUID string, together with the properties and
 * permissions it is registered with.
 */
package landador.core.ble.model.configuration

import landador.core.ble.model.AttributePermission
import landador.core.ble.model.CharacteristicProperty

data class CharacteristicConfiguration(
    val uuid: String,
    val properties: Array<CharacteristicProperty>,
    val permissions: Array<AttributePermission>
)
