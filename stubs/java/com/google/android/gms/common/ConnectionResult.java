package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services: the outcome of a failed GoogleApiClient connection. The
 * stand-in's connections always succeed, so it is only built by hosts that want to show a
 * failure.
 */
public class ConnectionResult {

	private final int statusCode;
	private final PendingIntent resolution;

	public ConnectionResult(int statusCode, PendingIntent resolution) {
		this.statusCode = statusCode;
		this.resolution = resolution;
	}

	public boolean hasResolution() {
		return statusCode != 0 && resolution != null;
	}

	/**
	 * Starts the resolution's activity for a result, as Google Play services does.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution())
			activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}
}
