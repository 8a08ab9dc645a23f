/*
 * Glide calls registerComponents once at initialization. It wires the two steps that a
 * PictureDrawable request runs in order: the InputStream is decoded to SVG, then the SVG is
 * transcoded to PictureDrawable.
 */
package com.landador.app.utils.svg;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

/**
 * The app's Glide module: adds SVG support, so that a request made with
 * as(PictureDrawable.class) decodes an SVG stream and draws it as a PictureDrawable (the splash
 * and header logo, R.raw.logo). GlideApp, GlideRequests, GlideRequest and GlideOptions are the
 * API generated from this module; com.bumptech.glide.GeneratedAppGlideModuleImpl hands it to
 * Glide.
 */
@GlideModule
public final class SvgModule extends AppGlideModule {

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    // append adds the decoder after those Glide already has for InputStream, so existing image
    // formats keep their decoders and this one serves requests that need the SVG resource class.
    registry.append(InputStream.class, SVG.class, new SvgDecoder())
        .register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder());
  }

  /**
   * No Glide modules are declared in the manifest.
   */
  @Override
  public boolean isManifestParsingEnabled() {
    // Returning false skips Glide's manifest scan at startup, so only annotated modules such as
    // this one are loaded.
    return false;
  }
}
