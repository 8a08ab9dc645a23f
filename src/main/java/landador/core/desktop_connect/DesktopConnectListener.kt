package landador.core.desktop_connect

import landador.core.model.AccessPoint

/**
 * DesktopConnectListener is implemented by the DesktopConnect client
 * (eg your application) to return Access Point credentials and other
 * related data
 *
 * onGetAccessPoint() -> Return the access point
 * onGetAPICredentials() -> Return the API credentials
 * onConnectionEnd() -> Called when the connection ends
 */
interface DesktopConnectListener {
    /**
     * The listener is handed to RequestHandler, which uses it to build responses.
     */
    fun onGetAccessPoint(): AccessPoint
    fun onGetAPICredentials(): String
    fun onConnectionEnd()
}
