package com.landador.app.utils.svg;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.caverock.androidsvg.SVG;

import java.io.File;

/**
 * Encoder for {@link SVG} resources: it only checks that the SVG can be rendered
 * and writes nothing to the given {@link File}.
 */

public class SvgEncoder implements ResourceEncoder<SVG> {
  /**
   * With SOURCE, Glide's disk cache keeps the original downloaded data, not whatever this encoder
   * would write.
   */
  @NonNull
  @Override
  public EncodeStrategy getEncodeStrategy(@NonNull Options options) {
    return EncodeStrategy.SOURCE;
  }

  @Override
  public boolean encode(@NonNull Resource<SVG> resource,
                        @NonNull File file, @NonNull Options options) {

    // Any rendering exception becomes a false return, reporting the encode as failed instead of
    // propagating it.
    try {
      SVG svg = resource.get();
      svg.renderToPicture();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return  true;
  }
}
