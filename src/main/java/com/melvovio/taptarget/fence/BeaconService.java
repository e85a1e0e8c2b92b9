package com.melvovio.taptarget.fence;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import com.melvovio.taptarget.database.Database;
import com.melvovio.taptarget.database.model.TapFence;
import com.melvovio.taptarget.request.Request;
import com.melvovio.taptarget.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Scans with the device's Bluetooth LE scanner for the stored iBeacons (TapFence.getIBeacons) and
 * reports an entered one the way FenceReceiver reports a geofence: "isInGeofence" with its id, at
 * most once in 10 minutes. Started by FenceReceiver on the IBEACON broadcast.
 */
public class BeaconService extends Service {

	private final String IS_IN_GEOFENCE = "isInGeofence";

	/** Apple's company id, under which iBeacon advertisements are sent. */
	private static final int APPLE = 0x004C;

	private BluetoothLeScanner scanner;

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			onBeaconFound(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results)
				onBeaconFound(result);
		}

		@Override
		public void onScanFailed(int errorCode) {
			scanner = null;
			stopSelf();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		BluetoothAdapter adapter = Utils.getBluetoothAdapter(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && adapter != null && adapter.isEnabled())
			scanner = adapter.getBluetoothLeScanner();

		if (scanner == null || TapFence.getIBeacons(this).size() == 0) {
			scanner = null;
			stopSelf();
			return;
		}

		scanner.startScan(scanCallback);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (scanner != null) {
			try {
				scanner.stopScan(scanCallback);
			} catch (IllegalStateException e) {
				// Bluetooth was turned off meanwhile; the scan has ended with it.
			}
			scanner = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void onBeaconFound(ScanResult result) {
		ScanRecord record = result.getScanRecord();
		if (record == null)
			return;

		// iBeacon data after the company id: 0x02 0x15, uuid (16 bytes), major (2), minor (2),
		// measured power (1).
		byte[] data = record.getManufacturerSpecificData(APPLE);
		if (data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15)
			return;

		String uuid = toUuid(data, 2);
		int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
		int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);

		for (TapFence tapfence : TapFence.getIBeacons(this))
			if (matches(tapfence, uuid, major, minor))
				onBeaconEntered(tapfence);
	}

	private static boolean matches(TapFence tapfence, String uuid, int major, int minor) {
		if (tapfence.ibeacon_uuid == null || !uuid.equalsIgnoreCase(tapfence.ibeacon_uuid.trim()))
			return false;
		try {
			return Integer.parseInt(tapfence.ibeacon_major.trim()) == major
					&& Integer.parseInt(tapfence.ibeacon_minor.trim()) == minor;
		} catch (RuntimeException e) {
			// No number stored.
			return false;
		}
	}

	private void onBeaconEntered(TapFence tapfence) {
		long timestamp = System.currentTimeMillis();

		// Reported only when the last sighting is more than 10 minutes (10 * 60 * 1000 ms) old.
		if (timestamp - (10 * 60 * 1000) > tapfence.timestamp) {
			ArrayList<NameValuePair> params = getParameters(tapfence);
			params.add(new BasicNameValuePair("geofenceid", String.valueOf(tapfence.id)));

			Request.getInstance(this).post(IS_IN_GEOFENCE, params);
		}

		// Stored on every sighting, as FenceReceiver does on every entry.
		tapfence.timestamp = timestamp;
		tapfence.save(this);
	}

	/**
	 * The parameters FenceReceiver sends. The position is the newest last-known fix, or, without
	 * one, the beacon's stored position (the device is within its range).
	 */
	private ArrayList<NameValuePair> getParameters(TapFence tapfence) {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location location = (gps == null || (network != null && gps.getTime() < network.getTime())) ? network : gps;

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("deviceId", Utils.getDeviceId(this)));
		params.add(new BasicNameValuePair("bundleId", Database.getInstance(this).getBundle()));
		params.add(new BasicNameValuePair("os", "android"));
		params.add(new BasicNameValuePair("deviceType", Build.MODEL));
		params.add(new BasicNameValuePair("osversion", Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("lat", (location != null ? location.getLatitude() : tapfence.lat) + ""));
		params.add(new BasicNameValuePair("lon", (location != null ? location.getLongitude() : tapfence.lon) + ""));
		return params;
	}

	private static String toUuid(byte[] data, int offset) {
		StringBuilder uuid = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			if (i == 4 || i == 6 || i == 8 || i == 10)
				uuid.append('-');
			uuid.append(String.format(Locale.US, "%02x", data[offset + i] & 0xff));
		}
		return uuid.toString();
	}
}
