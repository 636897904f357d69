/*
 * Intercepts a touch release on the EditText. When the release falls within a compound drawable's
 * strip, it reports that side to the listener and consumes the event; all other touches edit text
 * as usual.
 */
package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText whose compound drawables (left, top, right, bottom) are tappable; a tap that lands on
 * one goes to the DrawableClickListener instead of the text.
 */
public class CustomEditText extends EditText {

    private DrawableClickListener mClickListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release is checked, so the down and move events still reach EditText.
        if (mClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            DrawableClickListener.DrawablePosition target = findTarget((int) event.getX(), (int) event.getY());
            if (target != null) {
                mClickListener.onClick(target);
                // Returning true keeps this tap from EditText's own touch handling.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    // Drawables are [left, top, right, bottom]; each sits inside the padding on its side.
    private DrawableClickListener.DrawablePosition findTarget(int x, int y) {
        Drawable[] d = getCompoundDrawables();
        // Hit strips are measured from the view's edges. With width 400, right padding 16 and a
        // 48-wide right drawable, x from 336 counts as RIGHT. Right is tested before left, top and
        // bottom, so overlapping strips go to the first match.
        if (d[2] != null && x >= getWidth() - getPaddingRight() - d[2].getBounds().width()) {
            return DrawableClickListener.DrawablePosition.RIGHT;
        }
        if (d[0] != null && x <= getPaddingLeft() + d[0].getBounds().width()) {
            return DrawableClickListener.DrawablePosition.LEFT;
        }
        if (d[1] != null && y <= getPaddingTop() + d[1].getBounds().height()) {
            return DrawableClickListener.DrawablePosition.TOP;
        }
        if (d[3] != null && y >= getHeight() - getPaddingBottom() - d[3].getBounds().height()) {
            return DrawableClickListener.DrawablePosition.BOTTOM;
        }
        return null;
    }
}
