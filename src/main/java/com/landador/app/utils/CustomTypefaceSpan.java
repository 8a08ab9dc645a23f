/*
 * Span that draws and measures text in a given Typeface, and fakes bold or italic when the paint's
 * previous style asked for one that the new typeface lacks.
 */
package com.landador.app.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {

    public final Typeface newType;

    /**
     * @param family the font family for this typeface (a fallback)
     * @param type   the typeface to apply to the text
     */
    public CustomTypefaceSpan(String family, Typeface type) {
        // The family goes to TypefaceSpan, but both overrides below apply newType instead of it.
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        applyTypeface(tp, newType);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        applyTypeface(p, newType);
    }

    public static void applyTypeface(Paint paint, Typeface tf) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        // A paint without a typeface counts as style 0, so nothing is faked.
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // With old BOLD_ITALIC (3) and new NORMAL (0), fake is 3, so the text is made bold and
        // skewed; with a new BOLD typeface, fake is 2, so only italic is faked.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}
