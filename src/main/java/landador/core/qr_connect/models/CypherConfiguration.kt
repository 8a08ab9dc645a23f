package landador.core.qr_connect.models

/**
 * CypherConfiguration
 */
data class CypherConfiguration(
    /**
     * The passphrase, also called pass, is used to generate a deterministic key
     */
    val passphrase: String,
    /**
     * Used as input to the PBKDF2 function
     */
    val salt: ByteArray,
    /**
     * The desired length of the derived key in bytes
     */
    val keySize: Int,
    /**
     * The number of iterations we want PBKDF2 to run
     */
    val rounds: Int)
