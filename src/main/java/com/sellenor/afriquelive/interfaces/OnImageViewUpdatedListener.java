package com.sellenor.afriquelive.interfaces;

/**
 * Told when an image view's picture has been looked up: found is true when an image was set.
 */
public interface OnImageViewUpdatedListener {

	void onUpdate(boolean found);
}
