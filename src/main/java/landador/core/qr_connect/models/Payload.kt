package landador.core.qr_connect.models

/**
 * Payload
 */
data class Payload(
    /**
     * The payload version
     */
    val version: Version,
    /**
     * The credentials encrypted in Hex
     */
    val encryptedCredentials: String,
)
