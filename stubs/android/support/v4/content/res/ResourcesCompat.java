// Stand-in for the Android support library's ResourcesCompat: the platform's themed Resources calls.
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {

	public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
		return res.getDrawable(id, theme);
	}

	/**
	 * Needs API 23, unlike the real ResourcesCompat.
	 */
	public static int getColor(Resources res, int id, Resources.Theme theme) {
		return res.getColor(id, theme);
	}
}
