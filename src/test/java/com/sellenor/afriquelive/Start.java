package com.sellenor.afriquelive;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start under Robolectric (README: `mvn -B -q test -Dtest=Start`): the backend stand-in,
 * then the launcher activity as Android starts it; prints the screen's texts and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Activity a = AppRun.launch();
		// Run time can be set with the system property start.millis (default 8000 ms), so
		// background loads finish before texts and the screenshot are taken.
		AppRun.run(Long.getLong("start.millis", 8000));
		System.out.println("Screen " + a.getClass().getSimpleName() + ": " + AppRun.texts(a.getWindow().getDecorView()));
		AppRun.screenshot(a, new File("target/start.png"));
		System.out.println("Screenshot: target/start.png");
	}
}
