package com.landador.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DriveFileDownloader {

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static Uri downloadFile(Context context, Uri metaDataUri, String destinationPath) throws IOException {
        Uri uri = null;
        try (InputStream in = context.getContentResolver().openInputStream(metaDataUri)) {
            // A null stream or an empty destination skips the copy, and the method returns null.
            if (in != null && !TextUtils.isEmpty(destinationPath)) {
                String fileName = null;
                StringBuilder finalDestinationPath = new StringBuilder().append(destinationPath).append(File.separator);
                if (metaDataUri != null) {
                    Cursor returnCursor =
                            context.getContentResolver().query(metaDataUri, null, null, null, null);
                    if (returnCursor != null) {
                        if (!returnCursor.isAfterLast()) {
                            returnCursor.moveToFirst();
                            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            fileName = returnCursor.getString(nameIndex);
                            if (fileName != null) {
                                // getName keeps only the last part, so a display name such as
                                // "../x.txt" becomes "x.txt".
                                fileName = new File(fileName).getName();
                            }
                        }
                        returnCursor.close();
                    }
                }
                finalDestinationPath.append(fileName);
                File file = new File(finalDestinationPath.toString());
                if (!isInsideDirectory(file, new File(destinationPath))) {
                    throw new IOException("Destination outside of " + destinationPath);
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read returns -1; the Uri is set only after
                    // the whole copy has been written.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }

                    uri = Uri.parse("file://" + file.getAbsolutePath());
                } catch (IOException fileIOE) {
                    Utils.handleLog(fileIOE);
                }
            }
        } catch (IOException e) {
            Utils.handleLog(e);
        }

        return uri;
    }

    private static boolean isInsideDirectory(File file, File directory) throws IOException {
        String base = directory.getCanonicalPath();
        String path = file.getCanonicalPath();
        // Canonical paths resolve ".." and links, and the trailing separator stops a sibling such
        // as /data/files2 from passing for /data/files.
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
}
