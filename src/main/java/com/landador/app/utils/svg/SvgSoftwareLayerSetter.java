/*
 * Listens to Glide PictureDrawable loads. It sets the target ImageView to a software layer when a
 * drawable is ready and clears the layer on failure, so the Picture is drawn through a software
 * canvas.
 */
package com.landador.app.utils.svg;

import android.graphics.drawable.PictureDrawable;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

/**
 * This class is responsible for changing the layers of Android views.
 */

public class SvgSoftwareLayerSetter implements RequestListener<PictureDrawable>{
  @Override
  public boolean onLoadFailed(GlideException e, Object model, Target<PictureDrawable> target,
                              boolean isFirstResource) {

    // Assumes the target is an ImageViewTarget; any other target throws ClassCastException here.
    ImageView view = ((ImageViewTarget<?>) target).getView();
    view.setLayerType(ImageView.LAYER_TYPE_NONE, null);
    // Returning false keeps Glide's own handling, so the error placeholder or the loaded drawable
    // is still set on the target.
    return false;
  }

  @Override
  public boolean onResourceReady(PictureDrawable resource, Object model,
                                 Target<PictureDrawable> target, DataSource dataSource, boolean isFirstResource) {
    ImageView view = ((ImageViewTarget<?>) target).getView();
    view.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
    return false;
  }
}
