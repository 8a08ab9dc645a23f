/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. encrypt and decrypt
 * differ only in the cipher mode they pass to crypt.
 */
package landador.core.crypto

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.ExperimentalMultiplatform

@ExperimentalMultiplatform
fun crypt(input: ByteArray, mode: Int, key: ByteArray, iv: ByteArray): ByteArray {
    val secretKeySpec = SecretKeySpec(key, "AES")
    val ivParameterSpec = IvParameterSpec(iv)
    // The key length (16, 24 or 32 bytes) selects the AES variant, and the IV must be 16 bytes. A
    // wrong key or IV size makes init throw.
    val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
    cipher.init(mode, secretKeySpec, ivParameterSpec)
    return cipher.doFinal(input)
}

@ExperimentalMultiplatform
fun decrypt(encrypted: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
    return crypt(encrypted, Cipher.DECRYPT_MODE, key, iv)
}

@ExperimentalMultiplatform
fun encrypt(plaintext: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
    return crypt(plaintext, Cipher.ENCRYPT_MODE, key, iv)
}
