package landador.core.qr_connect

import landador.core.crypto.decrypt
import landador.core.crypto.pbkdf2sha1
import landador.core.qr_connect.exceptions.QRConnectDecodingException
import landador.core.qr_connect.exceptions.QRConnectDecodingExceptionType
import landador.core.qr_connect.models.CypherConfiguration
import landador.core.qr_connect.models.EncryptedContent
import landador.core.qr_connect.models.HotspotCredentials
import landador.core.qr_connect.models.Payload
import landador.core.qr_connect.models.Version
import landador.core.utils.decodeBase64
import landador.core.utils.hexStringToByteArray

/**
 * QRConnect
 *
 * Utility to decode the payload in encrypted format
 */
@ExperimentalMultiplatform
class QRConnect {
    /**
     * The length in characters of the initialization vector
     */
    val ivLength: Int = 32

    /**
     * Generates a list of fields starting from a string separated by semicolon
     */
    fun splitFields(s: String): List<String> {
        // No escaping is applied, so a ';' inside the SSID or password produces extra fields and
        // fails the two-field checks.
        return s.split(";")
    }

    /**
     * Decodes and extracts the hotspot credentials
     */
    @ExperimentalStdlibApi
    fun getHotspotCredentials(payload: String, configuration: CypherConfiguration): HotspotCredentials {
        // Decodes the Base64 string
        val string = decodeBase64(payload) ?: throw QRConnectDecodingException(QRConnectDecodingExceptionType.WrongDataFormat)
        // Yields [version, hex data]. A decoded string without ';' gives one field and is rejected
        // below.
        val fields = splitFields(string)

        // Check if the payload contains the right number of fields
        if (fields.size != 2) {
            throw QRConnectDecodingException(QRConnectDecodingExceptionType.WrongDataFormat)
        }
        // Extracts the version and checks if it is the last/supported one; an unknown version is
        // an unsupported payload
        val payloadVersion = Version.values().firstOrNull { it.name == fields[0] }
            ?: throw QRConnectDecodingException(QRConnectDecodingExceptionType.UnsupportedPayload)
        val parsedPayload = Payload(payloadVersion, fields[1])
        // Only v0 is accepted, even though the enum could gain entries.
        if (parsedPayload.version != Version.v0) {
            throw QRConnectDecodingException(QRConnectDecodingExceptionType.UnsupportedPayload)
        }

        // Extracts the initialization vector and the ciphertext so it is possible to decrypt it
        val iv = parsedPayload.encryptedCredentials.take(ivLength)
        // take() returns fewer characters for short input. 32 hex characters decode to a 16-byte
        // IV.
        if (iv.length != ivLength) {
            throw QRConnectDecodingException(QRConnectDecodingExceptionType.InvalidEncryptedData)
        }
        // The rest after the IV is the hex ciphertext. For example, 96 characters give a
        // 32-character IV and a 64-character (32-byte) ciphertext.
        val cypher = parsedPayload.encryptedCredentials.takeLast(parsedPayload.encryptedCredentials.length - ivLength)
        if (cypher.length != parsedPayload.encryptedCredentials.length - ivLength) {
            throw QRConnectDecodingException(QRConnectDecodingExceptionType.InvalidEncryptedData)
        }

        val content = EncryptedContent(iv, cypher)

        // Generates the decrypted credentials's string
        val key = pbkdf2sha1(configuration.passphrase, configuration.salt, configuration.keySize, configuration.rounds)
        // The key is derived anew on every call from the configuration.
        val decrypted = decrypt(content.cypher.hexStringToByteArray(), key, content.iv.hexStringToByteArray())
            .toString(Charsets.UTF_8)

        // Checks if the credentials has the correct number of fields
        val credentialsFields = splitFields(decrypted)
        // Decrypted text must be exactly "ssid;password".
        if (credentialsFields.size != 2) {
            throw QRConnectDecodingException(QRConnectDecodingExceptionType.WrongDataFormat)
        }

        // Extracts and return the credentials
        val ssid = credentialsFields[0]
        val password = credentialsFields[1]
        return HotspotCredentials(ssid, password)
    }
}
