/*
 * Runs one image compression and reports the outcome on the main thread. run() checks the path's
 * extension, hands the path to Util.compressImage, and posts either onComplete with the output
 * file or onError through a main-looper Handler, so listener code may touch views. The listener is
 * checked for null inside each posted block, at the moment it runs.
 */
package com.landador.app.utils.compressImage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.landador.app.utils.ErrorMessage;
import com.landador.app.utils.Utils;

import java.io.File;
import java.io.IOException;

public class ImageCompressTask implements Runnable {
    public Context context;
    public String imagePath;
    public File compressedFile;
    public IImageCompressTaskListener listener;
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whatever thread calls
     * run().
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public ImageCompressTask(Context context, String path, IImageCompressTaskListener listener) {
        imagePath = path;
        this.context = context;
        this.listener = listener;
    }
    @Override
    public void run() {
        try {
            if (Utils.hasImageExtension(this.imagePath) == true) {
                compressedFile = Util.compressImage(context, imagePath);
            }
            else{
                ErrorMessage.display(context);
            }
            // When the path is rejected or decoding yields no bitmap, the error message is shown
            // and the listener gets onError, so the form can be used again.
            if (compressedFile == null){
                ErrorMessage.display(context);
                handler.post(() -> {
                    if (listener != null) {
                        listener.onError(new IOException("Image not compressed: " + imagePath));
                    }
                });
            }
            else {
                handler.post(() -> {
                    if (listener != null) {
                        listener.onComplete(compressedFile);
                    }
                });
            }
        } catch (IOException e) {
            handler.post(() -> {
                if (listener != null) {
                    listener.onError(e);
                }
            });
        }
    }
}
