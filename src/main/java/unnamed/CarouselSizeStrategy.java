package unnamed;

import android.graphics.RectF;

/**
 * Scales small and large items toward one shared interpolated size; for example, mins 50 and 100
 * at mid progress give 75, scales 1.5 and 0.75.
 */
public final class CarouselSizeStrategy implements CarouselStrategy {
  @Override
  public final CarouselItemSize computeItemSize(float progress, float minProgress, float maxProgress, float smallItemSizeMasked, float smallItemSizeMin, float largeItemSize, float largeItemSizeMin) {
    float interpolateRange = InterpolationUtils.interpolateRange(smallItemSizeMin, largeItemSizeMin, minProgress, maxProgress, progress, true);
    float smallScale = interpolateRange / smallItemSizeMin;
    float largeScale = interpolateRange / largeItemSizeMin;
    return new CarouselItemSize(smallScale, largeScale, smallItemSizeMasked * smallScale, interpolateRange, largeItemSize * largeScale, interpolateRange);
  }

  @Override
  public final boolean isClipped(CarouselItemSize carouselItemSize) {
    // True when the masked small size exceeds the masked large size.
    return carouselItemSize.smallItemSizeMasked > carouselItemSize.largeItemSizeMasked;
  }

  @Override
  public final void maskRect(RectF rectF, float fraction, CarouselItemSize carouselItemSize) {
    // Insets each side by half the size difference times fraction; difference 40 at fraction 0.5
    // trims 10 from left and right.
    float abs = Math.abs(carouselItemSize.largeItemSizeMasked - carouselItemSize.smallItemSizeMasked) / 2.0f;
    rectF.left += abs * fraction;
    rectF.right -= abs * fraction;
  }
}
