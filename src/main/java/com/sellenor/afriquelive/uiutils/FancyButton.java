package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button with an icon drawn before its text (the play button, the like and unlike counters).
 */
public class FancyButton extends Button {

    public FancyButton(Context context) {
        super(context);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FancyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIconResource(int resId) {
        setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }
}
