package me.kaede.tagview;

/**
 * Stand-in for the TagView library's click listener: told the position and tag of the chip
 * tapped.
 */
public interface OnTagClickListener {

	void onTagClick(int position, Tag tag);
}
