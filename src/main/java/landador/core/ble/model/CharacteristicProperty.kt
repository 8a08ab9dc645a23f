/*
 * Operations a GATT characteristic can declare, such as read, write, notify and indicate.
 */
package landador.core.ble.model

enum class CharacteristicProperty {
    Broadcast,
    Read,
    WriteWithoutResponse,
    Write,
    Notify,
    Indicate,
    AuthenticatedSignedWrites,
    ExtendedProperties,
    NotifyEncryptionRequired,
    IndicateEncryptionRequired
}
