/*
 * Builds a StaticLayout from text, paint and width, with public fields for range, alignment, line
 * limit, padding, direction and ellipsis set between construction and build(). On API 23 and above
 * it uses StaticLayout.Builder. Older platforms look up a non-public 13-argument constructor by
 * reflection once and cache it, together with a text direction, in static fields shared by every
 * instance. Reflection failures are wrapped in LayoutException.
 */
package unnamed;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.util.Preconditions;

import java.lang.reflect.Constructor;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class StaticLayoutBuilder {

    /**
     * Filled on the first pre-M build; reflectionInitialized becomes true only after the lookup
     * succeeds, so a failed lookup is retried on the next call.
     */
    @Nullable
    public static Constructor<StaticLayout> constructorCache;
    @Nullable
    public static Object textDirectionCache;
    public static boolean reflectionInitialized;

    public CharSequence text;
    public final TextPaint paint;
    public final int width;
    public int start;
    public int end;
    public Layout.Alignment alignment;
    public int maxLines;
    public boolean includePad;
    public boolean rtl;
    @Nullable
    public TextUtils.TruncateAt ellipsize;

    /**
     * Defaults are the whole text range, normal alignment, unlimited lines, padding on and no
     * ellipsis; text must be non-null here because length() is called, and build() only handles
     * the field being set to null later.
     */
    public StaticLayoutBuilder(CharSequence text, TextPaint paint, int width) {
        this.text = text;
        this.paint = paint;
        this.width = width;
        this.start = 0;
        this.end = text.length();
        this.alignment = Layout.Alignment.ALIGN_NORMAL;
        this.maxLines = Integer.MAX_VALUE;
        this.includePad = true;
        this.ellipsize = null;
    }

    public StaticLayout build() throws LayoutException {
        if (text == null) {
            text = "";
        }

        // A negative width is clamped to 0.
        int textWidth = Math.max(0, width);
        CharSequence layoutText = text;

        // Single-line text is ellipsized to the width first, which can shorten it; that is why end
        // is clamped below: with end 40 and an ellipsized length of 12, end becomes 12.
        if (maxLines == 1) {
            layoutText =
                    TextUtils.ellipsize(layoutText, paint, textWidth, ellipsize);
        }

        end = Math.min(layoutText.length(), end);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The field itself is overwritten, so it stays ALIGN_OPPOSITE on later builds of the
            // same instance.
            if (rtl) {
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
            }

            StaticLayout.Builder builder =
                    StaticLayout.Builder.obtain(layoutText, start, end, paint, textWidth)
                            .setAlignment(alignment)
                            .setIncludePad(includePad)
                            .setTextDirection(rtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
            if (ellipsize != null) {
                builder.setEllipsize(ellipsize);
            }

            builder.setMaxLines(maxLines);

            return builder.build();
        }

        // Older platforms: use the hidden StaticLayout constructor through reflection
        if (!reflectionInitialized) {
            try {
                textDirectionCache = rtl && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        TextDirectionHeuristics.RTL :
                        TextDirectionHeuristics.LTR;

                // The parameter order (text, start, end, paint, width, alignment, direction,
                // spacing multiplier, spacing addition, padding, truncation, ellipsized width, max
                // lines) must match the newInstance arguments below.
                constructorCache = StaticLayout.class.getDeclaredConstructor(CharSequence.class,
                        Integer.TYPE, Integer.TYPE, TextPaint.class, Integer.TYPE,
                        Layout.Alignment.class, TextDirectionHeuristic.class, Float.TYPE, Float.TYPE,
                        Boolean.TYPE, TextUtils.TruncateAt.class, Integer.TYPE,
                        Integer.TYPE);
                constructorCache.setAccessible(true);

                reflectionInitialized = true;
            } catch (Exception exception) {
                throw new LayoutException(exception);
            }
        }

        try {
            // 1.0 and 0.0 give normal line spacing with no extra space; truncation is passed as
            // null and the width is reused as the ellipsized width.
            return Preconditions.checkNotNull(constructorCache).newInstance(
                    layoutText, start, end, paint, textWidth, alignment,
                    Preconditions.checkNotNull(textDirectionCache),
                    1.0F, 0.0F, includePad,
                    null, textWidth, maxLines);
        } catch (Exception exception) {
            throw new LayoutException(exception);
        }
    }

    public static class LayoutException extends Exception {
        public LayoutException(Throwable cause) {
            // The cause's message is appended directly, so a cause without a message adds the text
            // "null".
            super("Error thrown initializing StaticLayout " + cause.getMessage(), cause);
        }
    }
}
