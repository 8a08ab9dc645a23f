package landador.core.model

/**
 * AccessPoint
 */
data class AccessPoint(
    /**
     * The service set identifier
     */
    val ssid: String,

    /**
     * The passkey to log into the access point
     */
    val password: String,
)
