package com.sellenor.afriquelive.uiutils;

/**
 * Told which of a CustomEditText's compound drawables was tapped.
 */
public interface DrawableClickListener {

    enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT }

    void onClick(DrawablePosition target);
}
