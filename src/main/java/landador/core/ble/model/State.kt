/*
 * Power and authorization states of the Bluetooth peripheral; DesktopConnect acts only on
 * PoweredOn.
 */
package landador.core.ble.model

enum class State {
    Unknown,
    Unsupported,
    Unauthorized,
    PoweredOff,
    PoweredOn
}
