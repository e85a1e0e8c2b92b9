package com.melvovio.skypriority;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.melvovio.skypriority.utils.ExceptionHandler;
import com.melvovio.taptarget.TapTarget;
import com.pelrilor.skypriority.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SkyApplication extends Application {

	public interface LocationListener {
		void onReceived(Location location);
	}

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	/**
	 * The last fix handed to a LocationListener or found by getLatitude/getLongitude.
	 */
	private Location location;

	@Override
	public void onCreate() {
		super.onCreate();
		ExceptionHandler.register(this);
	}

	/**
	 * Answers with the newest last known fix of the GPS and network providers, posted to the main
	 * looper as a fresh fix arrives, so the caller's onCreate runs first. Without one, asks each
	 * enabled provider for a single update and answers with the first that arrives; with no
	 * provider on, the listener is not called.
	 */
	public void getLocation(final LocationListener listener) {
		final Location last = getLastKnownLocation();
		if (last != null) {
			location = last;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onReceived(last);
				}
			});
			return;
		}

		final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return;

		// One request per provider; the first fix answers and cancels all of them.
		final List<android.location.LocationListener> requests = new ArrayList<android.location.LocationListener>();
		for (String provider : getEnabledProviders(lm)) {
			android.location.LocationListener single = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location fix) {
					if (requests.isEmpty()) return;
					for (android.location.LocationListener request : requests)
						lm.removeUpdates(request);
					requests.clear();
					location = fix;
					listener.onReceived(fix);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) { }

				@Override
				public void onProviderEnabled(String provider) { }

				@Override
				public void onProviderDisabled(String provider) { }
			};
			try {
				lm.requestSingleUpdate(provider, single, Looper.getMainLooper());
				requests.add(single);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				// provider unknown on this device
				e.printStackTrace();
			}
		}
	}

	public boolean isLocationEnabled() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return lm != null && !getEnabledProviders(lm).isEmpty();
	}

	/**
	 * Latitude of the last fix as text, e.g. "52.3086"; null when there is no fix.
	 */
	public String getLatitude() {
		Location fix = getFix();
		return fix != null ? String.valueOf(fix.getLatitude()) : null;
	}

	public String getLongitude() {
		Location fix = getFix();
		return fix != null ? String.valueOf(fix.getLongitude()) : null;
	}

	/**
	 * Sends a screen view to the app's analytics as the path "/screen/<name>".
	 */
	public void sendScreenname(String name) {
		TapTarget.getInstance(this).log("/screen/" + name, "");
	}

	/**
	 * Starts the TapTarget library; notification settings and the push project id must be in
	 * place before init registers for push.
	 */
	public void initTaptarget() {
		TapTarget taptarget = TapTarget.getInstance(this);
		taptarget.setNotificationSettings(getString(R.string.sky_notification_title), R.drawable.icon_push_notification);
		taptarget.addProjectIds(Arrays.asList(getString(R.string.sky_push_project_id)));
		taptarget.init(getString(R.string.sky_taptarget_apikey), getString(R.string.sky_taptarget_bundleid));
	}

	/**
	 * Binds to Baidu push; the channel id it yields reaches receiver.BaiduPushReceiver, which sends
	 * it to the server.
	 */
	public void initBaidu() {
		PushManager.startWork(this, PushConstants.LOGIN_TYPE_API_KEY, getString(R.string.sky_baidu_apikey));
	}

	private Location getFix() {
		Location last = getLastKnownLocation();
		if (last != null && (location == null || last.getTime() >= location.getTime()))
			location = last;
		return location;
	}

	/**
	 * The newest of the providers' last known fixes, or null.
	 */
	private Location getLastKnownLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return null;

		Location best = null;
		for (String provider : PROVIDERS) {
			try {
				Location fix = lm.getLastKnownLocation(provider);
				if (fix != null && (best == null || fix.getTime() > best.getTime()))
					best = fix;
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return best;
	}

	private List<String> getEnabledProviders(LocationManager lm) {
		List<String> enabled = new ArrayList<String>();
		for (String provider : PROVIDERS) {
			try {
				if (lm.isProviderEnabled(provider)) enabled.add(provider);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return enabled;
	}
}
