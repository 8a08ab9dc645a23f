/*
 * Derives a key of keyByteCount bytes from a passphrase and salt using PBKDF2 with HMAC-SHA1.
 */
package landador.core.crypto

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

fun pbkdf2sha1(passphrase: String, salt: ByteArray, keyByteCount: Int, rounds: Int): ByteArray {
    val password = passphrase.toCharArray()
    // PBEKeySpec takes the key length in bits, hence the multiplication by 8.
    val spec = PBEKeySpec(password, salt, rounds, keyByteCount * 8)
    val skf: SecretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
    return skf.generateSecret(spec).encoded
}
