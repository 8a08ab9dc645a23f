/*
 * Holds byte arrays and turns them into strings. decode XORs each cipher byte with the key byte at
 * the same index modulo the key length, so the key repeats across longer input, and reads the
 * result as UTF-8. The three accessors each pass their own array and the shared xorKey to decode.
 */
package com.landador.app.generated;

import java.nio.charset.StandardCharsets;

public final class Secrets {
    public static byte[] xorKey = new byte[] { };

    public static String decode(byte[] cipherText, byte[] key) {
        byte[] clearBytes = new byte[cipherText.length];
        for (int i = 0; i < cipherText.length; i++) {
            clearBytes[i] = (byte) (cipherText[i] ^ key[i % key.length]);
        }
        return new String(clearBytes, StandardCharsets.UTF_8);
    }

    public static String googleServiceApiKey() {
        byte[] cipherText = new byte[] {  };
        return decode(cipherText, xorKey);
    }
    public static String hotspotPayloadKeyPassphrase() {
        byte[] cipherText = new byte[] {  };
        return decode(cipherText, xorKey);
    }
    public static String hotspotPayloadKeySalt() {
        byte[] cipherText = new byte[] {  };
        return decode(cipherText, xorKey);
    }
}
