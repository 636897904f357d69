// Stand-in for the Android support library's ContextCompat: the platform's Context calls.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

	public static int getColor(Context context, int id) {
		// Needs API 23, unlike the real ContextCompat.
		return context.getColor(id);
	}
}
