/*
 * Writes a string through the Cache singleton, reads it back under the same key and gets null
 * under a different key.
 */
package com.sellenor.afriquelive.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	@Test
	public void aStringPutIsReadBackUnderItsKeyOnly() {
		Context c = RuntimeEnvironment.getApplication();
		// The value holds quotes and accented letters, so a store that escaped or re-encoded them
		// would fail the equality.
		String value = "https://media.example/img/article/\"cache\"-\u00e9t\u00e9.png";
		Cache.getInstance(c).putString("CacheTest title", value);
		assertEquals(value, Cache.getInstance(c).getString("CacheTest title"));
		assertNull(Cache.getInstance(c).getString("CacheTest other title"));
	}
}
