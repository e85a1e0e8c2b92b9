package com.melvovio.skypriority;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.location.GeofenceRegistry;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Runs every test against one stub server of this JVM (started on free ports, the app's URL
 * settings pointed at it), and clears the process-wide singletons that would otherwise keep the
 * previous test's context and database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static StubServer server;

	@Before
	public void startServerAndReset() throws Exception {
		if (server == null) {
			server = StubServer.start(0, 0);
			for (Map.Entry<String, String> setting : server.settings().entrySet())
				System.setProperty(setting.getKey(), setting.getValue());
		}
		Timer timer = (Timer) reset("com.melvovio.taptarget.analytics.BulkTimerClass", "timer");
		if (timer != null)
			timer.cancel();
		for (String[] singleton : new String[][] {
				{ "com.melvovio.skypriority.database.Database", "db" },
				{ "com.melvovio.skypriority.utils.RequestQueue", "queue" },
				{ "com.melvovio.skypriority.utils.LoadingDialog", "dialog" },
				{ "com.melvovio.skypriority.utils.ExceptionHandler", "stackTraceFileList" },
				{ "com.melvovio.taptarget.database.Database", "db" },
				{ "com.melvovio.taptarget.TapTarget", "instance" },
				{ "com.melvovio.taptarget.Analytics", "instance" },
				{ "com.melvovio.taptarget.GCM", "instance" },
				{ "com.melvovio.taptarget.Fences", "instance" },
				{ "com.melvovio.taptarget.request.Request", "request" },
				{ "com.google.android.gms.gcm.GoogleCloudMessaging", "instance" } })
			reset(singleton[0], singleton[1]);
		GeofenceRegistry.clear();
	}

	private static Object reset(String className, String fieldName) throws Exception {
		Field field = Class.forName(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, null);
		return old;
	}

	/**
	 * Lets background requests finish and their results reach the main looper, until the
	 * condition holds (10 s at most).
	 */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}
}
