package landador.core.qr_connect.models

/**
 * EncryptedContent
 */
data class EncryptedContent(
    /**
     * Initialization vector (IV)
     */
    val iv: String,

    /**
     * Ciphertext (cypher)
     */
    val cypher: String,
)
