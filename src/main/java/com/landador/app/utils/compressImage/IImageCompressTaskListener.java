/*
 * Receives either the compressed image file or the error from one compression run.
 */
package com.landador.app.utils.compressImage;

import java.io.File;

public interface IImageCompressTaskListener{
    void onComplete(File compressed);
    void onError(Throwable error);
}
