/*
 * Checks under Robolectric that AppUtils.getDrawerItem returns exactly the drawer string-array
 * resource as a list, and that getDrawerItems for the code "ci" yields ten entries.
 */
package com.sellenor;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sellenor.afriquelive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

	@Test
	public void drawerItemsComeFromThePinnedArray() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(Arrays.asList(c.getResources().getStringArray(R.array.drawer)), AppUtils.getDrawerItem(c));
		// Only the count is pinned for "ci", not which entries come back.
		assertEquals(10, AppUtils.getDrawerItems(c, "ci").size());
	}
}
