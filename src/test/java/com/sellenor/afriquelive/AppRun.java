package com.sellenor.afriquelive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Runs the app under Robolectric as Android would, against the backend stand-in. */
public class AppRun {

	/** Starts the backend stand-in and the app's launcher activity (create, start, resume, visible). */
	public static Activity launch() throws Exception {
		// The backend is started before the launcher, so the first fetches reach it.
		server.Server.start();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher class comes from the manifest's launch intent, so renaming the launcher
		// needs no change here.
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Starts an activity of the app with the given intent, as an intent from the app would. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible in one go.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		return controller.get();
	}

	/**
	 * Starts an activity as start() does, but creates the services its onCreate starts before the
	 * main looper runs on, as Android queues their creation ahead of later messages.
	 */
	public static <T extends Activity> T startWithServices(Class<T> cls, Intent intent) throws Exception {
		// Only create runs here. The services must exist before start and resume post further work
		// to the looper.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		startServices();
		controller.start().postCreate(null).resume().visible();
		return controller.get();
	}

	/** Lets the main looper and the app's background work run for the given time. */
	public static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Each pass advances the looper clock 100 ms and sleeps at least 50 ms for real
			// background threads. run(1000) thus gives at most 20 passes, up to about 2 s of
			// looper time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	/** Lets the app run until the condition holds, for at most the given time. */
	public static boolean runUntil(long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the deadline, so a condition already true returns
			// true even for 0 ms. Each miss costs run(100).
			if (System.currentTimeMillis() > end) return false;
			run(100);
		}
		return true;
	}

	/** The activity started last by the app. */
	public static Intent nextStarted() {
		// getNextStartedActivity removes the entry it returns. Repeated calls walk the queue and
		// give null once it is empty.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Creates and starts the services the app has asked to start since the last call (Robolectric
	 * only records them), as Android would: a service is created once per app, each start gives
	 * it onStartCommand.
	 */
	public static void startServices() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> running =
				SERVICES.computeIfAbsent(app, k -> new java.util.HashMap<>());
		Intent intent;
		// startIds count from 1 per call, across all services, not per service.
		int id = 1;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// A start with no component names no class and is dropped.
			if (intent.getComponent() == null) continue;
			String name = intent.getComponent().getClassName();
			// There is one controller per class per application, so a second start of the same
			// class reuses its instance and only gets onStartCommand.
			org.robolectric.android.controller.ServiceController<?> service = running.get(name);
			// onCreate / onStartCommand are called directly: ServiceController's create() and
			// startCommand() idle the main looper, which would run messages Android queues after them.
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent);
				service.get().onCreate();
				running.put(name, service);
			}
			service.get().onStartCommand(intent, 0, id++);
		}
	}

	/**
	 * Keyed weakly by Application, so each test's new application begins with no services and old
	 * ones can be collected.
	 */
	private static final java.util.Map<android.app.Application, java.util.Map<String, org.robolectric.android.controller.ServiceController<?>>> SERVICES =
			new java.util.WeakHashMap<>();

	/**
	 * Lets the app bind one of its services (Robolectric otherwise connects with no binder): the
	 * service is created now, as startServices would, and bindService hands its onBind binder.
	 */
	public static <T extends android.app.Service> T bindableService(Class<T> cls) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, cls);
		org.robolectric.android.controller.ServiceController<T> service = Robolectric.buildService(cls, intent).create();
		// Registering here makes a later startServices of the same class reuse this instance
		// instead of creating a second.
		SERVICES.computeIfAbsent(app, k -> new java.util.HashMap<>()).put(cls.getName(), service);
		// A bindService with this intent is answered with the service's own onBind binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new android.content.ComponentName(app, cls), service.get().onBind(intent));
		return service.get();
	}

	/** The first visible view under v that shows the text, or null. */
	public static View find(View v, String text) {
		// A view that is GONE or INVISIBLE hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return null;
		// The whole shown text must match, not a part of it.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Clicks the view showing the text, or the nearest clickable view holding it. */
	public static boolean click(Activity a, String text) {
		// The search climbs to the nearest ancestor with a click listener. It stops with null at
		// the root, whose parent is not a View.
		View v = find(a.getWindow().getDecorView(), text);
		while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
		return v != null && v.performClick();
	}

	/** The texts the visible views under v show. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) return out;
		// Empty texts are skipped. Texts come depth-first, in child order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity a, File file) throws Exception {
		View root = a.getWindow().getDecorView();
		// A window not yet laid out has width or height 0, which createBitmap rejects, so the size
		// is at least 1 by 1.
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(b));
		// The mkdirs result is ignored, because an existing directory is fine.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
