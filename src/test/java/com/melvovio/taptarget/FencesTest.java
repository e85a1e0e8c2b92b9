/*
 * Robolectric tests for TapTarget's geofences and iBeacons. After init, nearby fences are
 * registered with GeofenceRegistry, entries are reported to the stub server as geofence_entry
 * records, and an exit reloads the fences. The tests also cover a requester re-adding fences after
 * a removal, a bundle with no fences, a scanned stored iBeacon, and the broadcast that starts
 * BeaconService. transition() delivers through the registry and then idles, so entries() counts
 * only records from deliveries already handled. started() and beacon() prepare and find the scan
 * service.
 */
package com.melvovio.taptarget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceRegistry;
import com.melvovio.taptarget.database.Database;
import com.melvovio.taptarget.database.model.TapFence;
import com.melvovio.taptarget.fence.BeaconService;
import com.melvovio.taptarget.fence.GeofenceRemover;
import com.melvovio.taptarget.fence.GeofenceRequester;
import com.melvovio.taptarget.utils.Utils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class FencesTest extends TapTargetTestBase {

	/**
	 * Transitions are broadcast under this action, and the iBeacon test sends it with a "TYPE"
	 * extra.
	 */
	private static final String ACTION = "com.melvovio.taptarget.geofence.ACTION_RECEIVE_GEOFENCE";

	@Test
	public void nearbyFencesAreRegisteredAnEntryIsReportedOnceInTenMinutesAndAnExitReloads() throws Exception {
		// A fixed position makes the nearest-first order of the registered fences stable.
		locateAt(52.3001, 4.7601);
		app().initTaptarget();
		waitFor("the geofences registered", () -> GeofenceRegistry.getRequestIds().size() == 4);
		// nearest first, the iBeacons left out
		assertEquals(Arrays.asList("101", "102", "103", "104"), GeofenceRegistry.getRequestIds());

		// Entering 101 twice in a row gives one report. The wait on 102 comes after both
		// deliveries, so by then the second entry of 101 has been handled.
		transition(Geofence.GEOFENCE_TRANSITION_ENTER, "101");
		transition(Geofence.GEOFENCE_TRANSITION_ENTER, "101");
		transition(Geofence.GEOFENCE_TRANSITION_ENTER, "102");
		waitFor("the entry of 102", () -> entries("102") == 1);
		assertEquals(1, entries("101"));
		// the transitions are broadcast to this app only
		for (Intent sent : shadowOf(app()).getBroadcastIntents())
			if (ACTION.equals(sent.getAction()))
				assertEquals(app().getPackageName(), sent.getPackage());

		// after a restart the first entry counts again
		app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		// After the shutdown broadcast the next entry of 101 is reported again, giving 2.
		transition(Geofence.GEOFENCE_TRANSITION_ENTER, "101");
		waitFor("the entry after the restart", () -> entries("101") == 2);

		// a fence the service no longer has is forgotten when an exit reloads the fences
		TapFence gone = TapFence.getById(app(), "104");
		// The stored fence 104 is saved again under id 999, which the service does not have. The
		// exit reload must then forget 999.
		gone.id = 999;
		gone.save(app());
		transition(Geofence.GEOFENCE_TRANSITION_EXIT, "101");
		waitFor("the fences reloaded", () -> TapFence.getById(app(), "999") == null);
	}

	@Test
	public void anEntryWithoutALastKnownLocationOrWithAForgottenFenceIsStillReported() throws Exception {
		locateAt(52.3001, 4.7601);
		app().initTaptarget();
		waitFor("the geofences registered", () -> GeofenceRegistry.getRequestIds().size() == 4);
		// With the last known network location cleared and fence 104 deleted from the table, the
		// entry of 101 in the same delivery must still be reported.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		Database.getInstance(app()).delete("TapFences", "id = ?", new String[] { "104" });

		transition(Geofence.GEOFENCE_TRANSITION_ENTER, "104", "101");
		waitFor("the entry of 101", () -> entries("101") == 1);
	}

	@Test
	public void aRequesterTakesAnyListAndAddsAgainAfterARemovalByIntent() throws Exception {
		// A 100 m fence built by hand, with no server data, shows that the requester works on its
		// own.
		Geofence fence = new Geofence.Builder().setRequestId("301").setCircularRegion(52.3, 4.76, 100)
				.setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
		GeofenceRequester requester = new GeofenceRequester(app());
		// A singleton list here and an Arrays list below: the requester takes either kind.
		requester.addGeofences(Collections.singletonList(fence));
		idle();
		assertEquals(Arrays.asList("301"), GeofenceRegistry.getRequestIds());

		// The listener does nothing; only the registry's contents are checked after the removal.
		new GeofenceRemover(app(), new GeofenceRemover.GeoFenceRemoveListener() {
			public void onGeofencesRemoved() {
			}

			public void onGeofencesRemovedFailed() {
			}
		}).removeGeofencesByIntent();
		idle();
		assertEquals(0, GeofenceRegistry.getRequestIds().size());

		requester.addGeofences(Arrays.asList(fence));
		idle();
		// After the removal by intent, the fence is added again and a delivery to 301 reaches one
		// fence.
		assertEquals(1, GeofenceRegistry.deliverTransition(app(), Geofence.GEOFENCE_TRANSITION_ENTER, "301"));
	}

	@Test
	public void fencesAllGoneFromTheServiceAreForgottenAndUnregistered() throws Exception {
		locateAt(52.3001, 4.7601);
		app().initTaptarget();
		waitFor("the geofences registered", () -> GeofenceRegistry.getRequestIds().size() == 4);

		// a bundle the service has no fences for
		Database.getInstance(app()).saveBundle("com.example.retired");
		Fences.getInstance(app()).init("com.example.retired");
		waitFor("all forgotten", () -> GeofenceRegistry.getRequestIds().isEmpty() && TapFence.getById(app(), "201") == null);
	}

	@Test
	public void aScannedStoredIBeaconIsReported() throws Exception {
		// Both the BLE feature and an enabled adapter are set before init, which then starts
		// BeaconService.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		bluetooth(true);
		app().initTaptarget();
		waitFor("BeaconService started", () -> started(BeaconService.class) != null);

		// The scan result is added before the service is created from its start intent, so the
		// scan started on create finds it.
		shadowOf(Utils.getBluetoothAdapter(app()).getBluetoothLeScanner()).addScanResult(beacon(2));
		Robolectric.buildService(BeaconService.class, started(BeaconService.class)).create();
		waitFor("the iBeacon reported", () -> entries("202") == 1);
	}

	@Test
	public void theIBeaconBroadcastStartsBeaconServiceOnlyForThisAppWithBluetoothOn() throws Exception {
		// Two broadcasts start nothing: own package with Bluetooth off, and another package with
		// Bluetooth on. Only own package with Bluetooth on starts the service, exactly once.
		Intent ibeacon = new Intent(ACTION).putExtra("TYPE", "IBEACON");
		bluetooth(false);
		app().sendBroadcast(new Intent(ibeacon).putExtra("PACKAGE", app().getPackageName()));
		idle();
		bluetooth(true);
		app().sendBroadcast(new Intent(ibeacon).putExtra("PACKAGE", "com.example.other"));
		idle();
		assertNull(started(BeaconService.class));

		app().sendBroadcast(new Intent(ibeacon).putExtra("PACKAGE", app().getPackageName()));
		idle();
		assertEquals(1, shadowOf(app()).getAllStartedServices().size());
		assertEquals(BeaconService.class.getName(), started(BeaconService.class).getComponent().getClassName());
	}

	private static void transition(int transition, String... ids) {
		GeofenceRegistry.deliverTransition(app(), transition, ids);
		idle();
	}

	/**
	 * Counts this device's geofence_entry records for one fence id; repeats count separately.
	 */
	private int entries(String geofenceid) {
		int count = 0;
		for (JSONObject entry : mine("geofence_entry", "deviceId"))
			if (entry.optString("geofenceid").equals(geofenceid))
				count++;
		return count;
	}

	/**
	 * Returns the first started-service intent whose component is the given class, or null if
	 * there is none; intents without a component are skipped.
	 */
	private static Intent started(Class<?> service) {
		for (Intent intent : shadowOf(app()).getAllStartedServices())
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName()))
				return intent;
		return null;
	}

	/** The advertisement of the stub data's iBeacon with major 100 and this minor. */
	private static ScanResult beacon(int minor) {
		UUID uuid = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
		// 30 bytes in all: the 9 fixed header bytes, the 16-byte UUID as two longs, major 100 and
		// the minor as two shorts, and one power byte (9 + 16 + 2 + 2 + 1).
		ByteBuffer ad = ByteBuffer.allocate(30);
		ad.put(new byte[] { 2, 1, 6, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15 });
		ad.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
		ad.putShort((short) 100).putShort((short) minor).put((byte) -59);
		// The bytes are turned into a ScanRecord by calling parseFromBytes through
		// ReflectionHelpers.
		ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, ad.array()));
		// The result carries RSSI -60 and timestamp 0 for a fixed device address.
		return new ScanResult(Utils.getBluetoothAdapter(app()).getRemoteDevice("00:11:22:33:44:55"), record, -60, 0);
	}
}
