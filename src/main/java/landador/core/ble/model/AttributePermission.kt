/*
 * Access and encryption requirements that can be placed on a GATT characteristic.
 */
package landador.core.ble.model

enum class AttributePermission {
    Readable,
    Writeable,
    ReadEncryptionRequired,
    WriteEncryptionRequired
}
