/*
 * Checks the sizes createScaledBitmap returns when landscape and portrait sources are scaled into
 * a 60 by 60 box: CROP fills the whole box, while FIT keeps the source's 2:1 proportions.
 */
package com.sellenor.afriquelive.uiutils.lib;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScalingUtilitiesTest {

	private static String size(int w, int h, int dstW, int dstH, ScalingUtilities.ScalingLogic logic) {
		Bitmap b = ScalingUtilities.createScaledBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), dstW, dstH, logic);
		return b.getWidth() + "x" + b.getHeight();
	}

	@Test
	public void cropFillsTheBoxAndFitKeepsTheProportions() {
		assertEquals("60x60", size(200, 100, 60, 60, ScalingUtilities.ScalingLogic.CROP));
		assertEquals("60x60", size(100, 200, 60, 60, ScalingUtilities.ScalingLogic.CROP));
		// For 200x100 into 60x60, the width is the limit: 60/200 = 0.3, and 100 × 0.3 gives a
		// height of 30.
		assertEquals("60x30", size(200, 100, 60, 60, ScalingUtilities.ScalingLogic.FIT));
		assertEquals("30x60", size(100, 200, 60, 60, ScalingUtilities.ScalingLogic.FIT));
	}
}
