/*
 * Turns a decoded SVG resource into a PictureDrawable during Glide's transcode step: the SVG is
 * recorded into a Picture and the drawable wraps it.
 */
package com.landador.app.utils.svg;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.caverock.androidsvg.SVG;

/**
 * Converts a decoded {@link SVG} into a {@link PictureDrawable}.
 */

public class SvgDrawableTranscoder implements ResourceTranscoder<SVG, PictureDrawable> {
  @Override
  public Resource<PictureDrawable>
    transcode(@NonNull Resource<SVG> toTranscode, @NonNull Options options) {
    SVG svg = toTranscode.get();
    // Rendering is repeated on every transcode. Only the resulting Picture is kept in the returned
    // resource, not the SVG.
    Picture picture = svg.renderToPicture();
    PictureDrawable drawable = new PictureDrawable(picture);

    return new SimpleResource<>(drawable);
  }
}
