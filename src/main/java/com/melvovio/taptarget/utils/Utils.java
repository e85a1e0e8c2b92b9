package com.melvovio.taptarget.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.melvovio.taptarget.database.model.TapFence;

public class Utils {

	/**
	 * True when the GPS or the network location provider is on.
	 */
	public static boolean isLocationEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
			return false;
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * True when the device has Bluetooth LE with the scanner BeaconService uses, and iBeacons are
	 * stored.
	 */
	public static boolean isReadyForBeacons(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return false;
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			return false;
		return TapFence.getIBeacons(context).size() > 0;
	}

	public static boolean isBluetoothEnabled(Context context) {
		BluetoothAdapter adapter = getBluetoothAdapter(context);
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * The device's Bluetooth adapter, or null when it has none.
	 */
	public static BluetoothAdapter getBluetoothAdapter(Context context) {
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return bluetoothManager == null ? null : bluetoothManager.getAdapter();
	}

	/**
	 * The device's ANDROID_ID; the analytics service and the chat know the device by it.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
