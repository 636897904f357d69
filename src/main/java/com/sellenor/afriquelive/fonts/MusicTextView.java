/*
 * A TextView that draws its text with one of seven bundled fonts. The font comes from the typeface
 * XML attribute at inflation, or from an m0: to m6: prefix on text passed to setText, which also
 * strips the prefix and an optional trailing size. Loaded typefaces are kept in Music's static
 * fields, so each font file is read from assets once and then shared by every view.
 */
package com.sellenor.afriquelive.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.sellenor.afriquelive.R;

public class MusicTextView extends AppCompatTextView {
	public MusicTextView(Context context) {
		super(context);

		// Font loading is skipped when the view is rendered in the layout editor.
		if (!isInEditMode()) {
			parseAttributes(null);
		}
	}

	public MusicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			parseAttributes(attrs);
		}
	}

	public MusicTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (!isInEditMode()) {
			parseAttributes(attrs);
		}
	}

	///Font_Type:Text:Font_Size

	public  String getFont(String text) {

		String ret = "";

		if (text != null && !text.equals("")) {

			// The text runs from the first colon to the last one, or to the end when the last
			// segment is not a number: "m0:10:30 news" keeps "10:30 news", "m0:A:12" gives "A".
			String[] tok = text.split(":", 2);

			if (tok.length > 1) {
				ret = tok[1];
			}

			String size = null;

			// Example: "m0:Hello:14" leaves ret as "Hello:14" and size as "14"; text with no
			// second colon gets no size and is returned whole after the prefix.
			if (ret.lastIndexOf(':') >= 0) {
				size = ret.substring(ret.lastIndexOf(':') + 1);
			}

			if (size != null) {

				try {
					int f_size = Integer.parseInt(size);
					ret = ret.substring(0, ret.lastIndexOf(':'));
					// The suffix is removed for any integer, but only a positive one changes the
					// size, in sp: "Hi:0" and "Hi:-3" both become "Hi" at the current size. A
					// non-number makes parseInt throw, and the colon part is kept.
					if (f_size > 0) {
						setTextSize(f_size);
					}
				} catch(Exception e) {}
			}
		}
		return ret;
	}

	/**
	 * Text that starts with a recognised prefix m0 to m6 takes that font and loses its prefix (and
	 * size suffix); any other text is shown as it is.
	 */
	public void setText(String text) {
		// Only calls whose argument is statically a String reach this overload; CharSequence
		// arguments go straight to TextView. The (?s) flag lets the prefix test match text that
		// spans several lines.
		if (text != null && text.matches("(?s)m[0-6]:.*")) {
			if (text.startsWith("m0:")) {
				setMOTypeFace(0);
			} else if (text.startsWith("m1:")) {
				setMOTypeFace(1);
			} else if (text.startsWith("m2:")) {
				setMOTypeFace(2);
			} else if (text.startsWith("m3:")) {
				setMOTypeFace(3);
			} else if (text.startsWith("m4:")) {
				setMOTypeFace(4);
			} else if (text.startsWith("m5:")) {
				setMOTypeFace(5);
			} else if (text.startsWith("m6:")) {
				setMOTypeFace(6);
			}
			text = getFont(text);
		}
		super.setText(text);
	}

	private void parseAttributes(AttributeSet attrs) {
		// Without attributes, or without the typeface attribute, font 0 is used.
		int typeface = 0;
		if (attrs != null) {
			TypedArray values = getContext().obtainStyledAttributes(attrs, R.styleable.MusicTextView);
			typeface = values.getInt(R.styleable.MusicTextView_typeface, 0);
			values.recycle();
		}
		setTypeface(getMusicTypeface(typeface));
	}

	private Typeface getMusicTypeface(int typeface) {
		return getMusicTypeface(getContext(), typeface);
	}

	public void setMOTypeFace(int typeface) {
		setTypeface(getMusicTypeface(typeface));
	}

	public static Typeface getMusicTypeface(Context context, int typeface) {
		// Each case reads its asset on first use and then returns the cached Typeface from Music.
		switch (typeface) {
			case 0:
				if (Music.sMusic0 == null) {
					Music.sMusic0 = Typeface.createFromAsset(context.getAssets(), "fonts/music_0.ttf");
				}
				return Music.sMusic0;
			case 1:
				if(Music.sMusic1 == null) {
					Music.sMusic1 = Typeface.createFromAsset(context.getAssets(), "fonts/music_1.ttf");
				}
				return Music.sMusic1;
			case 2:
				if(Music.sMusic2 == null) {
					Music.sMusic2 = Typeface.createFromAsset(context.getAssets(), "fonts/music_2.ttf");
				}
				return Music.sMusic2;
			case 3:
				if(Music.sMusic3 == null) {
					Music.sMusic3 = Typeface.createFromAsset(context.getAssets(), "fonts/music_3.ttf");
				}
				return Music.sMusic3;
			case 4:
				if(Music.sMusic4 == null) {
					Music.sMusic4 = Typeface.createFromAsset(context.getAssets(), "fonts/music_4.ttf");
				}
				return Music.sMusic4;
			case 5:
				if(Music.sMusic5 == null) {
					Music.sMusic5 = Typeface.createFromAsset(context.getAssets(), "fonts/mob.ttf");
				}
				return Music.sMusic5;
			case 6:
				if(Music.sMusic6 == null) {
					Music.sMusic6 = Typeface.createFromAsset(context.getAssets(), "fonts/map.ttf");
				}
				return Music.sMusic6;
			// Any index outside 0 to 6 returns font 0's cached value, which is still null if font
			// 0 has never been loaded.
			default:
				return Music.sMusic0;
		}
	}

	/**
	 * Cache of the seven typefaces shared by all instances, filled lazily by getMusicTypeface.
	 */
	public static class Music {
		private static Typeface sMusic0;
		private static Typeface sMusic1;
		private static Typeface sMusic2;
		private static Typeface sMusic3;
		private static Typeface sMusic4;
		private static Typeface sMusic5;
		private static Typeface sMusic6;
	}
}
