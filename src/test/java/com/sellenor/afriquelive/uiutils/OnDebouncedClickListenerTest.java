/*
 * Checks, under Robolectric with the main looper's clock driven by the test, that the debounced
 * listener passes on a first click, drops one that comes within DEBOUNCE_INTERVAL of it, and
 * passes one that comes exactly one interval after the first.
 */
package com.sellenor.afriquelive.uiutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OnDebouncedClickListenerTest {

	private int clicks;

	@Test
	public void aClickWithinTheIntervalOfThePassedOneIsDropped() {
		View button = new View(RuntimeEnvironment.getApplication());
		button.setOnClickListener(new OnDebouncedClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				clicks++;
			}
		});
		button.performClick();
		assertEquals(1, clicks);
		// Moves the looper's clock on by one millisecond less than the interval, so the second
		// click still falls inside it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OnDebouncedClickListener.DEBOUNCE_INTERVAL - 1));
		button.performClick();
		assertEquals(1, clicks);
		// the interval counts from the click passed on, not from the dropped one
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		button.performClick();
		assertEquals(2, clicks);
	}
}
