/*
 * Wraps Glide's RequestManager so the request builders it returns are typed as GlideRequest and
 * its stored default options as GlideOptions. Each override calls the RequestManager version and
 * narrows the result with a cast. The casts hold because RequestManager builds asBitmap,
 * asDrawable, asFile, asGif, download and the load variants through as(), which is overridden here
 * to construct a GlideRequest.
 */
package com.landador.app.utils.svg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Custom request manager that returns {@link GlideRequest} and {@link GlideOptions} types.
 */
public class GlideRequests extends RequestManager {
  public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                @NonNull RequestManagerTreeNode requestManagerTreeNode, @NonNull Context context) {
    // Forwards all four arguments unchanged and adds no state, so all behaviour comes from
    // RequestManager and the overrides below.
    super(glide, lifecycle, requestManagerTreeNode, context);
  }

  @Override
  public void setRequestOptions(@NonNull RequestOptions requestOptions) {
      // Keeps the stored options a GlideOptions. A plain RequestOptions is merged into a fresh
      // GlideOptions with apply, so later chaining on the defaults still yields the subclass.
      if (requestOptions instanceof GlideOptions) {
          super.setRequestOptions(requestOptions);
      } else {
          super.setRequestOptions(new GlideOptions().apply(requestOptions));
      }
    }

    @NonNull
    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> requestListener) {
      // RequestManager returns this same manager, so the cast only narrows the type for chaining.
      return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    @NonNull
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(
        @NonNull RequestOptions requestOptions) {
      // Synchronized as in RequestManager, because these defaults are shared by every request this
      // manager builds afterwards.
      return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    @NonNull
    @Override
    @CheckResult
    public <ResourceType> GlideRequest<ResourceType> as(
        @NonNull Class<ResourceType> resourceClass) {
      // The other builders go through this method. Passing the shared Glide instance, this manager
      // and its context lets the request pick up this manager's default options and lifecycle.
      return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Bitmap> asBitmap() {
      // In RequestManager, asBitmap is as(Bitmap.class) plus bitmap decode options, so the object
      // returned is the GlideRequest created above.
      return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> asDrawable() {
      return (GlideRequest<Drawable>) super.asDrawable();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<File> asFile() {
      return (GlideRequest<File>) super.asFile();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<GifDrawable> asGif() {
      return (GlideRequest<GifDrawable>) super.asGif();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<File> download(@Nullable Object o) {
      // Loads the model, which may be null or any type load accepts, as a File rather than
      // decoding it.
      return (GlideRequest<File>) super.download(o);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<File> downloadOnly() {
      return (GlideRequest<File>) super.downloadOnly();
    }

    @NonNull
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(
        @NonNull RequestOptions requestOptions) {
      // Replaces the defaults instead of merging them. The new options pass through
      // setRequestOptions, which wraps them as GlideOptions.
      return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
      // Each load overload is asDrawable().load(model) in RequestManager, so each one yields a
      // Drawable request.
      return (GlideRequest<Drawable>) super.load(bitmap);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
      return (GlideRequest<Drawable>) super.load(drawable);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable String s) {
      return (GlideRequest<Drawable>) super.load(s);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
      return (GlideRequest<Drawable>) super.load(uri);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable File file) {
      return (GlideRequest<Drawable>) super.load(file);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable @DrawableRes @RawRes Integer integer) {
      // The Integer is taken as a drawable or raw resource id and resolved against this manager's
      // context.
      return (GlideRequest<Drawable>) super.load(integer);
    }

    @NonNull
    @Override
    @CheckResult
    @Deprecated
    public GlideRequest<Drawable> load(@Nullable URL url) {
      return (GlideRequest<Drawable>) super.load(url);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable byte[] bytes) {
      return (GlideRequest<Drawable>) super.load(bytes);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable Object o) {
      // Catch-all overload. The model's type is matched against Glide's registered model loaders
      // when the load runs, so an unsupported type fails then, not here.
      return (GlideRequest<Drawable>) super.load(o);
    }
};
