/*
 * Keeps the values Geofence.Builder was given. toBundle and fromBundle write and read the same six
 * keys, so a delivered transition rebuilds the same values.
 */
package com.google.android.gms.location;

import android.os.Bundle;

/**
 * Stand-in for Google Play services: what Geofence.Builder builds, kept by GeofenceRegistry and
 * carried as a Bundle in a delivered transition.
 */
final class CircularGeofence implements Geofence {

	final String requestId;
	final double latitude;
	final double longitude;
	final float radius;
	final int transitionTypes;
	final long expirationDuration;

	CircularGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes, long expirationDuration) {
		this.requestId = requestId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.transitionTypes = transitionTypes;
		this.expirationDuration = expirationDuration;
	}

	Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("requestId", requestId);
		bundle.putDouble("latitude", latitude);
		bundle.putDouble("longitude", longitude);
		bundle.putFloat("radius", radius);
		bundle.putInt("transitionTypes", transitionTypes);
		bundle.putLong("expirationDuration", expirationDuration);
		return bundle;
	}

	static CircularGeofence fromBundle(Bundle bundle) {
		return new CircularGeofence(bundle.getString("requestId"), bundle.getDouble("latitude"), bundle.getDouble("longitude"),
				bundle.getFloat("radius"), bundle.getInt("transitionTypes"), bundle.getLong("expirationDuration"));
	}

	@Override
	public String getRequestId() {
		return requestId;
	}

	@Override
	public String toString() {
		return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius + " types=" + transitionTypes + "]";
	}
}
