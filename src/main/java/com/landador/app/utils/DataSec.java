/*
 * Two stateless static helpers. One opens the encrypted preferences through which UtilsRequest
 * reads and writes tokens; the other turns a JPEG file into a base64 data URI. Nothing is cached,
 * so each getEncryptedSharedPreferences call rebuilds the master key and reopens the file.
 */
package com.landador.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.RequiresApi;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

/**
 * Data kept or sent securely: the encrypted preferences holding the session tokens ("token",
 * "refreshToken"), and the picture data of a profile update.
 */
public class DataSec {

    /**
     * Name of the encrypted preferences file. Keys and values are encrypted with keys that are
     * themselves wrapped by a master key in the AndroidKeyStore.
     */
    private static final String FILE_NAME = "LandaDorSecure";

    /**
     * Opens the encrypted preferences. A failure of the keystore cannot be recovered by the
     * callers, so it is logged and thrown unchecked.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static SharedPreferences getEncryptedSharedPreferences(Context context) {
        try {
            // The builder uses the library's default key alias: it creates the key on first use
            // and reuses it afterwards, so every call reaches the same data.
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            return EncryptedSharedPreferences.create(context,
                    FILE_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException e) {
            Utils.handleLog(e);
            // Callers therefore never receive null; they get either working preferences or this
            // exception.
            throw new IllegalStateException("Encrypted preferences unavailable", e);
        }
    }

    /**
     * Reads an already compressed JPEG and returns it as a single-line data URI,
     * "data:image/jpeg;base64,...", the form the server takes for pictures.
     */
    public static String getImageDataUri(File compressedImage, Context context) throws IOException {
        // try-with-resources closes the stream both on success and when a read throws; the
        // IOException then reaches the caller.
        try (InputStream input = context.getContentResolver().openInputStream(Uri.fromFile(compressedImage))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Only the read count is copied, so the last, partly filled buffer adds no stale
                // bytes.
                bytes.write(buffer, 0, read);
            }
            // NO_WRAP stops the line breaks that the default flag inserts every 76 characters.
            // Base64 maps each 3 bytes to 4 characters, so a 3000-byte JPEG yields 4000 characters
            // after the prefix.
            return "data:image/jpeg;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        }
    }
}
