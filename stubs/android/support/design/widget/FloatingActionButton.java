// Stand-in for the Android support library's FloatingActionButton: the platform's ImageButton on a
// round background of the theme's accent colour (its icon from android:src).
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedValue accent = new TypedValue();
		// No shadow here, unlike the real raised button.
		ShapeDrawable round = new ShapeDrawable(new OvalShape());
		round.getPaint().setColor(context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
				? accent.data : Color.DKGRAY);
		setBackground(round);
		setScaleType(ScaleType.CENTER);
	}
}
