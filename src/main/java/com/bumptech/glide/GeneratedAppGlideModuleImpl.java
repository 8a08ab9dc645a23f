/*
 * Bridges Glide's start-up to the app's module. Every configuration hook is forwarded to one
 * SvgModule created in the constructor, no modules are excluded, and each call for a
 * request-manager factory gets a fresh GeneratedRequestManagerFactory.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.landador.app.utils.svg.SvgModule;

import java.util.Collections;
import java.util.Set;

/**
 * Written as Glide's annotation processor generates it for the app's @GlideModule (the processor
 * is not run in this build). Glide looks this class up by name when it starts, applies the app's
 * {@link SvgModule} and takes its request managers from {@link GeneratedRequestManagerFactory}.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  /**
   * One instance per Glide setup, so applyOptions, registerComponents and isManifestParsingEnabled
   * all act on the same module object.
   */
  private final SvgModule appGlideModule;

  public GeneratedAppGlideModuleImpl(Context context) {
    // The Context argument is not used; SvgModule is built with no arguments.
    appGlideModule = new SvgModule();
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  @NonNull
  public Set<Class<?>> getExcludedModuleClasses() {
    // Empty set, so no module class found elsewhere is skipped.
    return Collections.emptySet();
  }

  @Override
  @NonNull
  GeneratedRequestManagerFactory getRequestManagerFactory() {
    // A new factory on every call; it holds no state, so instances are interchangeable.
    return new GeneratedRequestManagerFactory();
  }
}
