/*
 * Checks that Settings keeps the selected country code and the favourites in stored state rather
 * than in one object. Each test writes through the application's instance and reads through a
 * second instance made by another(). The favourite test also removes through the second instance
 * and sees the removal through the first.
 */
package com.sellenor.afriquelive.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * A second Settings over the same stored state: getInstance keeps one Settings per application
	 * context, so a context that is its own application context gets a new one.
	 */
	private static Settings another() {
		Context app = RuntimeEnvironment.getApplication();
		// The wrapper returns itself as its application context, so getInstance's
		// per-application-context lookup finds no existing Settings and creates one.
		Settings s = Settings.getInstance(new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				return this;
			}
		});
		// Without this check, both reads could come from the same object and the test would prove
		// nothing about storage.
		assertNotSame(Settings.getInstance(app), s);
		return s;
	}

	@Test
	public void selectedCountryIsKeptAcrossInstances() {
		Settings.getInstance(RuntimeEnvironment.getApplication()).saveLastSelectedCode("SN");
		assertEquals("SN", another().getLastSelectedCode());
	}

	@Test
	public void favouriteIsKeptAcrossInstancesUntilRemoved() {
		HashMap<String, String> radio = new HashMap<>();
		radio.put("name", "SettingsTest FM");
		radio.put("url", "http://stations.example/stream/settingstest-fm");
		radio.put("country", "SN");
		radio.put("mt", "radio");
		Settings first = Settings.getInstance(RuntimeEnvironment.getApplication());
		assertFalse(first.inFavorites(radio));
		first.addToFavoriteNew(radio);

		Settings second = another();
		assertTrue(second.inFavorites(radio));
		boolean listed = false;
		// The |= keeps listed true once any playlist entry carries the name.
		for (HashMap<String, String> m : second.getPlayList()) listed |= "SettingsTest FM".equals(m.get("name"));
		assertTrue(listed);

		second.removeFromFavoriteNew(radio);
		// The removal made through second shows up through first, so inFavorites reads the stored
		// state.
		assertFalse(first.inFavorites(radio));
	}
}
