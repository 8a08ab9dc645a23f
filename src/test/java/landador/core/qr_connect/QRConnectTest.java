/*
 * Checks QRConnect.getHotspotCredentials against payloads built here from the library's own
 * pbkdf2sha1, encrypt and toHex. The key is derived from the configuration, "ssid;passphrase" is
 * encrypted with it, and the text is the version, a semicolon, then the hex IV directly followed
 * by the hex cyphertext, all Base64-encoded. Because both sides use the same primitives, the tests
 * show that decoding matches this encoding. A separate test checks the AES round trip and a wrong
 * key, and the last test pins the error message for each malformed case.
 */
package landador.core.qr_connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.BadPaddingException;

import landador.core.crypto.AESKt;
import landador.core.crypto.PBKDFKt;
import landador.core.qr_connect.exceptions.QRConnectDecodingException;
import landador.core.qr_connect.models.CypherConfiguration;
import landador.core.qr_connect.models.HotspotCredentials;
import landador.core.utils.BytesKt;

import org.junit.Test;

/** A hotspot payload built with the library's own crypto is decoded back. */
public class QRConnectTest {

    /**
     * The passphrase, salt bytes, key size 32 and 1000 rounds all feed pbkdf2sha1 in payload, so
     * decoding succeeds only if QRConnect derives its key from the same four values.
     */
    private final CypherConfiguration configuration =
            new CypherConfiguration("test passphrase", "test salt".getBytes(StandardCharsets.UTF_8), 32, 1000);
    /**
     * Sixteen ASCII bytes, one AES block, whose hex form is 32 characters; it is fixed, so every
     * payload built here is the same.
     */
    private final byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    private String payload(String version, String credentials) {
        byte[] key = PBKDFKt.pbkdf2sha1(configuration.getPassphrase(), configuration.getSalt(),
                configuration.getKeySize(), configuration.getRounds());
        byte[] cypher = AESKt.encrypt(credentials.getBytes(StandardCharsets.UTF_8), key, iv);
        // No separator between IV and cyphertext, so the two can only be told apart by the IV's
        // fixed 32-character hex length.
        String text = version + ";" + BytesKt.toHex(iv) + BytesKt.toHex(cypher);
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void decodesCredentialsOfAnEncryptedPayload() {
        // The decrypted text "Cafe Wifi;s3cret pass" is expected to split at the semicolon into
        // SSID and passphrase, with the spaces kept.
        HotspotCredentials credentials = new QRConnect().getHotspotCredentials(payload("v0", "Cafe Wifi;s3cret pass"), configuration);

        assertEquals("Cafe Wifi", credentials.getSsid());
        assertEquals("s3cret pass", credentials.getPassphrase());
    }

    @Test
    public void cryptoRoundTripAndWrongKey() throws Exception {
        byte[] key = PBKDFKt.pbkdf2sha1("pass", new byte[]{1, 2, 3}, 16, 10);
        byte[] plain = "twenty bytes of text".getBytes(StandardCharsets.UTF_8);
        byte[] cypher = AESKt.encrypt(plain, key, iv);

        // 20 plaintext bytes are padded up to the next 16-byte block boundary, giving 32.
        assertEquals(32, cypher.length);
        assertArrayEquals(plain, AESKt.decrypt(cypher, key, iv));
        // A key from another passphrase decrypts to garbage whose final bytes fail the padding
        // check, so the call throws BadPaddingException instead of returning wrong plaintext.
        assertThrows(BadPaddingException.class,
                () -> AESKt.decrypt(cypher, PBKDFKt.pbkdf2sha1("other", new byte[]{1, 2, 3}, 16, 10), iv));
    }

    @Test
    public void rejectsMalformedPayloads() {
        QRConnect qrConnect = new QRConnect();
        // Valid Base64 of just v0, which has no semicolon.
        String base64WithoutSeparator = Base64.getEncoder().encodeToString("v0".getBytes(StandardCharsets.UTF_8));
        // Has the semicolon, but only four hex characters where the 32-character IV should be.
        String shortIv = Base64.getEncoder().encodeToString("v0;0123".getBytes(StandardCharsets.UTF_8));

        // Text that is not Base64 and text lacking the separator share one message, so the message
        // alone does not tell these cases apart.
        assertEquals("Wrong data format", assertThrows(QRConnectDecodingException.class,
                () -> qrConnect.getHotspotCredentials("%%% not base64", configuration)).getMessage());
        assertEquals("Wrong data format", assertThrows(QRConnectDecodingException.class,
                () -> qrConnect.getHotspotCredentials(base64WithoutSeparator, configuration)).getMessage());
        // This payload decrypts correctly but has no semicolon between SSID and passphrase, and it
        // is expected to get the same message as an outer format error.
        assertEquals("Wrong data format", assertThrows(QRConnectDecodingException.class,
                () -> qrConnect.getHotspotCredentials(payload("v0", "no separator"), configuration)).getMessage());
        assertEquals("Invalid encrypted data", assertThrows(QRConnectDecodingException.class,
                () -> qrConnect.getHotspotCredentials(shortIv, configuration)).getMessage());
        // A well-formed payload with version v1 is refused only for its version.
        assertEquals("Unsupported data format", assertThrows(QRConnectDecodingException.class,
                () -> qrConnect.getHotspotCredentials(payload("v1", "Cafe Wifi;s3cret pass"), configuration)).getMessage());
    }
}
