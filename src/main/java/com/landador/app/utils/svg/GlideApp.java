/*
 * Static entry point that hands out GlideRequests in place of Glide's plain RequestManager, so
 * chains start from the app's typed builders. Both overloads delegate to Glide.with and cast the
 * result.
 */
package com.landador.app.utils.svg;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Entry point of the app's Glide API, as Glide's annotation processor generates it from
 * {@link SvgModule}: the request managers it hands out are {@link GlideRequests}, which Glide
 * builds through com.bumptech.glide.GeneratedRequestManagerFactory.
 */
public final class GlideApp {
  private GlideApp() {
  }

  /**
   * @see Glide#with(Context)
   */
  @NonNull
  public static GlideRequests with(@NonNull Context context) {
    // The cast relies on Glide creating its request managers as GlideRequests.
    return (GlideRequests) Glide.with(context);
  }

  /**
   * @see Glide#with(FragmentActivity)
   */
  @NonNull
  public static GlideRequests with(@NonNull FragmentActivity activity) {
    return (GlideRequests) Glide.with(activity);
  }
}
