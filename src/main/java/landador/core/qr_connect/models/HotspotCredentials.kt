package landador.core.qr_connect.models

/**
 * HotspotCredentials
 */
data class HotspotCredentials(
    /**
     * The user's hotspot SSID
     */
    val ssid: String,

    /**
     * The user's hotspot passphrase
     */
    val passphrase: String,
)
