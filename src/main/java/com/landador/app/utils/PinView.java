/*
 * The XML constructor sets a numeric keyboard and a length filter, so typed or pasted text beyond
 * six characters is cut off.
 */
package com.landador.app.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Input of the SMS verification code: digits only, at most 6 of them.
 */
public class PinView extends EditText {

    public static final int PIN_LENGTH = 6;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public final void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // setFilters replaces any filters already set, including one from a maxLength attribute.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
    }
}
