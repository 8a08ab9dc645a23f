/*
 * Glide decoding step from InputStream to an AndroidSVG document. handles accepts every stream,
 * and decode parses the stream whole and wraps the document as a resource that Glide passes on to
 * SvgDrawableTranscoder.
 */
package com.landador.app.utils.svg;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses an SVG document from a stream, for {@link SvgDrawableTranscoder} to draw. The document
 * keeps its own size; the requested width and height are not applied.
 */
public class SvgDecoder implements ResourceDecoder<InputStream, SVG> {

  /**
   * Any stream is offered to the parser; a stream that is not SVG fails in decode, and Glide
   * then tries its other decoders.
   */
  @Override
  public boolean handles(@NonNull InputStream source, @NonNull Options options) {
    return true;
  }

  @Override
  public Resource<SVG> decode(@NonNull InputStream source, int width, int height, @NonNull Options options)
      throws IOException {
    try {
      // SimpleResource only holds the parsed document; recycling it releases nothing.
      return new SimpleResource<>(SVG.getFromInputStream(source));
    } catch (SVGParseException e) {
      // decode may only throw IOException, so the parse error is wrapped and kept as the cause;
      // Glide records it as a failed decode.
      throw new IOException("Not a readable SVG document", e);
    }
  }
}
