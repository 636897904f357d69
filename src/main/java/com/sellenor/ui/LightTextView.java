package com.sellenor.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView set in the light weight of the system sans-serif font.
 */
public class LightTextView extends TextView {

    public LightTextView(Context context) {
        super(context);
        // Set after super so it replaces a typeface from XML attributes. Both constructors must do
        // it.
        setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    public LightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }
}
