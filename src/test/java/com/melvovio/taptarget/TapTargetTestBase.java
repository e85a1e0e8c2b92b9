package com.melvovio.taptarget;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.melvovio.skypriority.AppTestBase;
import com.melvovio.skypriority.SkyApplication;
import com.melvovio.taptarget.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Gives each test a device of its own (its ANDROID_ID), so what the JVM-wide stub server stored
 * for earlier tests never counts, and switches the device settings the library reads.
 */
public abstract class TapTargetTestBase extends AppTestBase {

	static final String BUNDLE = "com.pelrilor.skypriority";

	protected String deviceId;

	@Before
	public void newDevice() {
		deviceId = "device-" + UUID.randomUUID();
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
	}

	static SkyApplication app() {
		return (SkyApplication) RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void locateAt(double lat, double lon) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		location(true);
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
	}

	static void location(boolean on) {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	private static LocationManager locationManager() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	static void bluetooth(boolean on) {
		shadowOf(Utils.getBluetoothAdapter(app())).setEnabled(on);
	}

	/** What the server stored under kind for this test's device, named by deviceKey. */
	List<JSONObject> mine(String kind, String deviceKey) {
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (JSONObject record : server.records(kind))
			if (deviceId.equals(record.optString(deviceKey)))
				mine.add(record);
		return mine;
	}
}
