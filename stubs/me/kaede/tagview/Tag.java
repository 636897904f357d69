package me.kaede.tagview;

/**
 * Stand-in for the TagView library's Tag: one chip's text and look, as TagView draws it.
 */
public class Tag {

	public String text;
	public int tagTextColor = 0xFF000000;
	public float tagTextSize = 14f;
	public int layoutColor = 0xFFDDDDDD;
	public int layoutBorderColor = 0xFF888888;
	public float layoutBorderSize = 0f;

	public Tag(String text) {
		this.text = text;
	}
}
