package unnamed;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;

@RequiresApi(21)
public abstract class InterpolationUtils {

    public static float lerp(float startValue, float endValue, float progress) {
        return InlineUtils.lerp(endValue, startValue, progress, startValue);
    }

    /**
     * Outside the window [startFraction, endFraction] the nearer end value is returned. Inside,
     * the fraction is remapped to 0..1; e.g. window 0.2..0.6 with current 0.4 gives 0.5.
     */
    public static int interpolateInt(int startValue, int endValue, @FloatRange(from = 0.0, to = 1.0) float startFraction,
                                     @FloatRange(from = 0.0, to = 1.0) float endFraction, @FloatRange(from = 0.0, to = 1.0) float currentFraction) {
        // startFraction must be below endFraction. An equal pair makes the division below 0/0.
        if (currentFraction < startFraction) {
            return startValue;
        } else if (currentFraction > endFraction) {
            return endValue;
        } else {
            // The cast truncates toward zero, so 2.9 becomes 2.
            return (int) lerp(startValue, endValue, (currentFraction - startFraction) / (endFraction - startFraction));
        }
    }

    public static float interpolate(float startValue, float endValue, @FloatRange(from = 0.0, to = 1.0) float startFraction,
                                    @FloatRange(from = 0.0, to = 1.0) float endFraction, @FloatRange(from = 0.0, to = 1.0) float currentFraction) {
        return interpolateRange(startValue, endValue, startFraction, endFraction, currentFraction, false);
    }

    public static float interpolateRange(float startValue, float endValue, @FloatRange(from = 0.0, to = 1.0) float startFraction,
                                         @FloatRange(from = 0.0, to = 1.0) float endFraction, @FloatRange(from = 0.0) float currentFraction,
                                         boolean clampToEnds) {
        // With clampToEnds, a fraction outside 0..1 skips the window and goes to lerp unchanged.
        // It is not replaced by the start or end value.
        if (clampToEnds && (currentFraction < 0.0f || currentFraction > 1.0f))
            return lerp(startValue, endValue, currentFraction);

        if (currentFraction < startFraction) {
            return startValue;
        } else if (currentFraction > endFraction) {
            return endValue;
        } else {
            return lerp(startValue, endValue, (currentFraction - startFraction) / (endFraction - startFraction));
        }

    }

    /**
     * Between the thresholds each corner's absolute size is interpolated. Start sizes are measured
     * against the start bounds and end sizes against the end bounds. Outside the thresholds the
     * matching shape is returned as is.
     */
    public static ShapeAppearanceModel interpolateShape(@NonNull ShapeAppearanceModel startShape, @NonNull ShapeAppearanceModel endShape,
                                                        @NonNull RectF startShapeBounds, @NonNull RectF endShapeBounds,
                                                        @FloatRange(from = 0.0, to = 1.0) float shapeInterpolationStartThreshold,
                                                        @FloatRange(from = 0.0, to = 1.0) float shapeInterpolationEndThreshold,
                                                        @FloatRange(from = 0.0, to = 1.0) float progress) {

        if (progress < shapeInterpolationStartThreshold) {
            return startShape;
        } else if (progress > shapeInterpolationEndThreshold) {
            return endShape;
        }

        // If the start shape has no rounded corners, the builder copies the end shape's other
        // properties instead. All four corner sizes are overwritten below either way.
        boolean startShapeHasNoRoundedCorners = startShape.getTopLeftCornerSize().getCornerSize(startShapeBounds) == 0
                && startShape.getTopRightCornerSize().getCornerSize(startShapeBounds) == 0
                && startShape.getBottomRightCornerSize().getCornerSize(startShapeBounds) == 0
                && startShape.getBottomLeftCornerSize().getCornerSize(startShapeBounds) == 0;

        ShapeAppearanceModel.Builder builder = (startShapeHasNoRoundedCorners ? endShape : startShape).toBuilder();

        float newTopLeftCornerSize = interpolate(
                startShape.getTopLeftCornerSize().getCornerSize(startShapeBounds),
                endShape.getTopLeftCornerSize().getCornerSize(endShapeBounds),
                shapeInterpolationStartThreshold,
                shapeInterpolationEndThreshold,
                progress);
        // An absolute size fixes the corner in pixels, so it no longer follows the bounds it is
        // later drawn in.
        builder.setTopLeftCornerSize(new AbsoluteCornerSize(newTopLeftCornerSize));

        float newTopRightCornerSize = interpolate(
                startShape.getTopRightCornerSize().getCornerSize(startShapeBounds),
                endShape.getTopRightCornerSize().getCornerSize(endShapeBounds),
                shapeInterpolationStartThreshold,
                shapeInterpolationEndThreshold,
                progress);
        builder.setTopRightCornerSize(new AbsoluteCornerSize(newTopRightCornerSize));

        float newBottomLeftCornerSize = interpolate(
                startShape.getBottomLeftCornerSize().getCornerSize(startShapeBounds),
                endShape.getBottomLeftCornerSize().getCornerSize(endShapeBounds),
                shapeInterpolationStartThreshold,
                shapeInterpolationEndThreshold,
                progress);
        builder.setBottomLeftCornerSize(new AbsoluteCornerSize(newBottomLeftCornerSize));

        float newBottomRightCornerSize = interpolate(
                startShape.getBottomRightCornerSize().getCornerSize(startShapeBounds),
                endShape.getBottomRightCornerSize().getCornerSize(endShapeBounds),
                shapeInterpolationStartThreshold,
                shapeInterpolationEndThreshold,
                progress);
        builder.setBottomRightCornerSize(new AbsoluteCornerSize(newBottomRightCornerSize));

        return builder.build();
    }

    public static ShapeAppearanceModel scaleCornerSizes(@NonNull ShapeAppearanceModel shape, @NonNull RectF bounds) {
        return shape.withTransformedCornerSizes(new CornerSizeScaler(bounds));
    }

    /**
     * Alpha 0 or below draws nothing; 255 or above draws straight to the canvas. Anything between
     * goes through an offscreen alpha layer.
     */
    public static void drawScaledLayer(@NonNull Canvas canvas, @NonNull Rect bounds, float translationX,
                                       float translationY, float scale, int alpha, @NonNull CanvasOperation layer) {

        if (alpha <= 0) {
            return;
        }

        int canvasSaveCount = canvas.save();

        canvas.translate(translationX, translationY);
        canvas.scale(scale, scale);

        if (alpha < 255) {
            // The layer rectangle is taken after translate and scale, so bounds are in the
            // transformed coordinates. A shared static RectF is reused to avoid allocating on
            // every draw, so calls must stay on one thread.
            tempRect.set(bounds);
            canvas.saveLayerAlpha(tempRect, alpha);
        }

        layer.run(canvas);
        // Restoring to the saved count undoes the translation, the scale and any alpha layer in
        // one step.
        canvas.restoreToCount(canvasSaveCount);

    }

    /**
     * Coordinates are relative to the parent, not the screen.
     */
    public static Rect getViewRect(@NonNull View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    public static Shader solidGradient(@ColorInt final int color) {
        // Both stops have the same colour over a zero-length line, so the shader paints one solid
        // colour.
        return new LinearGradient(0f, 0f, 0f, 0f, color, color, Shader.TileMode.CLAMP);
    }

    /**
     * The view and its descendants are searched first; ancestors only if that finds nothing.
     */
    public static View findViewByIdOrAncestor(@NonNull View view, @IdRes int id) {
        View result = view.findViewById(id);
        if (result != null) {
            return result;
        }
        return findAncestorById(view, id);
    }

    public static View findAncestorById(@NonNull View view, @IdRes int id) {
        // The name is only for the error message. An id with no resource name throws here, before
        // the walk.
        String nameForId = view.getResources().getResourceName(id);
        for (View v = view; v != null; ) {
            if (v.getId() == id) {
                return v;
            }
            ViewParent parent = v.getParent();
            // The walk ends when the parent is not a View, at the top of the hierarchy.
            v = parent instanceof View ? (View) parent : null;
        }
        throw new IllegalArgumentException(nameForId + " is not a valid ancestor");
    }

    public static RectF getViewBounds(@NonNull View view) {
        return new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    public static RectF getScreenBounds(@NonNull View view) {
        final int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // The position is on screen; width and height are the view's own, without any
        // transformation applied.
        return new RectF(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
    }

    public static @NonNull
    <T> T firstNonNull(@Nullable T first, @NonNull T second) {
        return first != null ? first : second;
    }

    public static final RectF tempRect = new RectF();

}
