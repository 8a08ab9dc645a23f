/*
 * Text view that passes all-caps changes and input filters through an emoji2 EmojiTextViewHelper,
 * so emoji in it are handled by the emoji2 library.
 */
package com.landador.app.utils;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.emoji2.viewsintegration.EmojiTextViewHelper;

public class CustomEmojiTextView extends AppCompatTextView {

    public EmojiTextViewHelper emojiHelper = null;

    public CustomEmojiTextView(Context context) {
        this(context, null);
    }

    /**
     * The helper is made on first use, so a call into setAllCaps or setFilters during the
     * superclass constructor still finds one.
     */
    private EmojiTextViewHelper getEmojiTextViewHelper() {
        if (emojiHelper == null) {
            emojiHelper = new EmojiTextViewHelper(this);
        }
        return emojiHelper;
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        getEmojiTextViewHelper().setAllCaps(allCaps);
    }

    public CustomEmojiTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomEmojiTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every constructor ends here, so the helper's transformation method is set up once the
        // base view is built.
        getEmojiTextViewHelper().updateTransformationMethod();
    }

    @Override
    public void setFilters(InputFilter[] filters) {
        // The helper wraps the given filters, adding its own emoji filter to them before the base
        // view stores them.
        super.setFilters(getEmojiTextViewHelper().getFilters(filters));
    }
}
