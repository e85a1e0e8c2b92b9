/*
 * Checks that push registration and crash handling reach their targets. A registration broadcast
 * carrying a push id has to end up on the stub server as a device record tied to the logged-in
 * user. An uncaught exception has to be written to a `.stacktrace` file in the app's files
 * directory and still be passed on to the handler that was installed before.
 */
package com.melvovio.skypriority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import com.melvovio.skypriority.utils.DefaultExceptionHandler;
import com.melvovio.skypriority.utils.ExceptionHandler;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Push registration, crash files. */
public class DeviceTest extends AppJobTestBase {

	/**
	 * Scans the stub server's stored device records for one whose deviceaddress matches. It
	 * returns null when none does, so it can serve directly as a waitFor condition; optString
	 * gives an empty string for a record without that field, so such records are skipped rather
	 * than throwing.
	 */
	private static JSONObject device(String address) throws Exception {
		for (JSONObject record : server.records("device"))
			if (address.equals(record.optString("deviceaddress")))
				return record;
		return null;
	}

	@Test
	public void pushIdBroadcastReachesTheServersDeviceRecords() throws Exception {
		login();
		// The device record is later looked up by this same value as its deviceaddress, so the
		// Android ID has to be in place before the broadcast goes out.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "push-device");

		// setPackage restricts the broadcast to the app's own receivers.
		app().sendBroadcast(new Intent("com.melvovio.taptarget.REGISTERED").setPackage(app().getPackageName())
				.putExtra("regid", "push-id"));

		waitFor("device record", () -> device("push-device") != null);
		JSONObject record = device("push-device");
		assertEquals("push-id", record.getString("pushaddress"));
		assertEquals("google", record.getString("pushservice"));
		assertEquals("android", record.getString("platform"));
		// The record has to carry the id of the user logged in at the start of the test.
		assertEquals("1", record.getString("userid"));
	}

	@Test
	public void crashWritesAStacktraceFileAndHandsOn() throws Exception {
		// The JVM-wide default handler is saved and restored in the finally block, so a failing
		// assertion cannot leave the collecting handler installed for later tests.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<Throwable>();
		// This handler stands in as the one the app's handler should pass the crash on to;
		// handedOn records what it receives.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		try {
			ExceptionHandler.register(app());
			// The test only proceeds once register has put a DefaultExceptionHandler in place as
			// the default handler.
			waitFor("handler", () -> Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);

			Thread crashing = new Thread(() -> { throw new IllegalStateException("test crash"); });
			crashing.start();
			// The uncaught-exception handler runs on the crashing thread before it ends, so after
			// join both the file and handedOn are ready to check.
			crashing.join();

			assertEquals("test crash", handedOn.get(0).getMessage());
			File[] files = app().getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
			assertEquals(1, files.length);
			assertTrue(new String(Files.readAllBytes(files[0].toPath()), "UTF-8").contains("IllegalStateException: test crash"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
