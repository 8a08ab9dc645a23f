/*
 * Byte helpers. toHex writes byte -1 as "ff". hexStringToByteArray reads pairs back, so "0af"
 * gives only 0x0a. ushr masks the byte to 0..255 before shifting, so 0x80 ushr 4 gives 8. shl
 * keeps the low eight bits.
 */
package landador.core.utils

import java.util.Base64

/**
 * Lower-case hexadecimal form of the bytes, two characters per byte.
 */
fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

/**
 * JvmName keeps this extension from clashing on the JVM with toHex(ByteArray), which compiles to
 * the same static signature.
 */
@JvmName("toHexExtension")
fun ByteArray.toHex(): String = toHex(this)

/**
 * Reads pairs of hexadecimal characters as bytes: "0aff" gives [0x0a, 0xff].
 */
fun String.hexStringToByteArray(): ByteArray =
    ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }

/**
 * Unsigned right shift of the byte's bits, as an Int.
 */
fun ushr(byte: Byte, bitCount: Int): Int = (byte.toInt() and 0xFF) ushr bitCount

/**
 * Left shift of the byte's bits, kept to a byte.
 */
fun shl(byte: Byte, bitCount: Int): Byte = (byte.toInt() shl bitCount).toByte()

/**
 * The UTF-8 text a Base64 string encodes, or null when it is not Base64.
 */
fun decodeBase64(string: String): String? =
    try {
        // trim drops surrounding whitespace such as a trailing newline, and bytes that are not
        // valid UTF-8 become replacement characters instead of an error.
        String(Base64.getDecoder().decode(string.trim()), Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        null
    }
