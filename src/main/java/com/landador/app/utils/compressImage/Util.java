/*
 * Decodes an image file, downsamples it to a width taken from MainActivity, turns it upright from
 * its EXIF orientation and writes it as a new JPEG under the app's external Pictures directory. A
 * bounds-only decode supplies the size used to pick a power-of-two sample factor before the real
 * decode. The file name carries the current time in milliseconds, and a null return means the
 * bitmap could not be decoded.
 */
package com.landador.app.utils.compressImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import com.landador.app.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {
    public static File compressImage(Context context, String filePath) throws IOException {

        if (context == null) {
            throw new NullPointerException("Context must not be null.");
        }
        String date = String.valueOf(System.currentTimeMillis());
        File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
        ExifInterface ei =  new ExifInterface(filePath);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);

        Matrix matrix = new Matrix();
        // Only the three rotation tags change the matrix; flips, transposes and an undefined
        // orientation leave it as identity.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
        }

        File compressed = new File(directory + File.separator + "Image_Compressed_" + date + ".jpeg");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass fills only outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        InputStream inputStream= context.getContentResolver().openInputStream(Uri.fromFile(new File(filePath)));
        BitmapFactory.decodeStream(inputStream, null, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

        float ratio = (float) actualWidth / actualHeight;

        // context must be MainActivity, since this cast throws ClassCastException for any other
        // Context. The target width is never raised above the source width.
        MainActivity mainActivity = ((MainActivity) context);
        int imageWidth= (int) mainActivity.getImageWidthValue();
        int maxWidth = actualWidth > imageWidth ? imageWidth : actualWidth;

        // Example: a 4000x3000 source with target width 1000 gives ratio 1.33, maxHeight 750 and
        // halves of 1500 and 2000; the loop doubles inSampleSize to 2, then 4, and stops when 375
        // drops below 750, so the decode comes out near 1000x750. A non-positive ratio skips this
        // and the image decodes at full size.
        if (ratio > 0.0) {
            int maxHeight = (int) (maxWidth / ratio);
            int inSampleSize = 1;
            if (actualHeight > maxHeight || actualWidth > maxWidth) {
                int heightRatio = actualHeight / 2;
                int widthRatio = actualWidth / 2;

                while ((heightRatio / inSampleSize) >= maxHeight && (widthRatio / inSampleSize) >= maxWidth) {
                    inSampleSize *= 2;
                }
            }
            options.inSampleSize = inSampleSize;
        }

        options.inJustDecodeBounds = false;

        Bitmap scaledBitmap = BitmapFactory.decodeFile(filePath, options);

        if (scaledBitmap != null) {
            // Applies the EXIF rotation with filtering turned on.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The whole JPEG is encoded into memory first, then written to the timestamped file in
            // one call.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, (int) mainActivity.getImageCompressQuality(), outputStream);

            FileOutputStream fos = new FileOutputStream(compressed);
            fos.write(outputStream.toByteArray());
            fos.flush();
            fos.close();

            return compressed;
        }

        return null;
    }
}
