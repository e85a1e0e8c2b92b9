package com.google.android.gms.location;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services: reads back the transition and the triggering geofences that
 * GeofenceRegistry.deliverTransition put into the registered PendingIntent.
 */
public class GeofencingEvent {

	private final int transition;
	private final List<Geofence> triggeringGeofences;

	private GeofencingEvent(int transition, List<Geofence> triggeringGeofences) {
		this.transition = transition;
		this.triggeringGeofences = triggeringGeofences;
	}

	/**
	 * Returns null for an intent that carries no geofence transition.
	 */
	public static GeofencingEvent fromIntent(Intent intent) {
		if (intent == null || !intent.hasExtra(GeofenceRegistry.EXTRA_TRANSITION))
			return null;
		int transition = intent.getIntExtra(GeofenceRegistry.EXTRA_TRANSITION, -1);
		List<Geofence> geofences = new ArrayList<Geofence>();
		ArrayList<Bundle> triggering = intent.getParcelableArrayListExtra(GeofenceRegistry.EXTRA_GEOFENCES);
		if (triggering != null)
			for (Bundle geofence : triggering)
				geofences.add(CircularGeofence.fromBundle(geofence));
		return new GeofencingEvent(transition, geofences);
	}

	public int getGeofenceTransition() {
		return transition;
	}

	public List<Geofence> getTriggeringGeofences() {
		return triggeringGeofences;
	}
}
