package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services, not a class of the real library: the process-wide store of
 * the geofences GeofencingApi registered (what Location Services keeps for the app), and the
 * host's way (a test's, a run's) to have Location Services report a transition.
 *
 * deliverTransition sends each triggering geofence's registered PendingIntent, filled in with the
 * transition and the triggering geofences, which GeofencingEvent.fromIntent reads back; so the
 * broadcast receiver the app registered them for (FenceReceiver) runs.
 */
public final class GeofenceRegistry {

	/** Like Location Services, at most 100 geofences per app. */
	static final int MAX_GEOFENCES = 100;
	static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;

	static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	static final String EXTRA_GEOFENCES = "com.google.android.location.intent.extra.geofence_list";

	private static final Map<String, Registration> registrations = new LinkedHashMap<String, Registration>();

	private static class Registration {
		final CircularGeofence geofence;
		final PendingIntent pendingIntent;
		/** SystemClock.elapsedRealtime() after which it is dropped, or -1 for never. */
		final long expiresAt;

		Registration(CircularGeofence geofence, PendingIntent pendingIntent) {
			this.geofence = geofence;
			this.pendingIntent = pendingIntent;
			this.expiresAt = geofence.expirationDuration < 0 ? -1 : SystemClock.elapsedRealtime() + geofence.expirationDuration;
		}

		boolean isExpired() {
			return expiresAt >= 0 && SystemClock.elapsedRealtime() > expiresAt;
		}
	}

	private GeofenceRegistry() {
	}

	/**
	 * Adds or replaces (same request id) the geofences; returns the status code.
	 */
	static synchronized int add(List<Geofence> geofences, PendingIntent pendingIntent) {
		dropExpired();
		int added = 0;
		for (Geofence geofence : geofences)
			if (!registrations.containsKey(geofence.getRequestId()))
				added++;
		if (registrations.size() + added > MAX_GEOFENCES)
			return GEOFENCE_TOO_MANY_GEOFENCES;
		for (Geofence geofence : geofences)
			registrations.put(geofence.getRequestId(), new Registration((CircularGeofence) geofence, pendingIntent));
		return Status.SUCCESS;
	}

	static synchronized void remove(List<String> requestIds) {
		for (String requestId : requestIds)
			registrations.remove(requestId);
	}

	static synchronized void remove(PendingIntent pendingIntent) {
		Iterator<Registration> it = registrations.values().iterator();
		while (it.hasNext())
			if (it.next().pendingIntent.equals(pendingIntent))
				it.remove();
	}

	private static void dropExpired() {
		Iterator<Registration> it = registrations.values().iterator();
		while (it.hasNext())
			if (it.next().isExpired())
				it.remove();
	}

	/**
	 * The request ids of the registered geofences, in the order they were first added.
	 */
	public static synchronized List<String> getRequestIds() {
		dropExpired();
		return new ArrayList<String>(registrations.keySet());
	}

	/**
	 * Forgets every registration (a fresh device).
	 */
	public static synchronized void clear() {
		registrations.clear();
	}

	/**
	 * Reports a transition (Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT) of the given registered
	 * geofences: each PendingIntent they were registered with is sent once with those of them
	 * whose transition types include it. Unknown or expired ids are skipped; a cancelled
	 * PendingIntent loses its geofences. Returns how many geofences were reported.
	 */
	public static int deliverTransition(Context context, int transition, String... requestIds) {
		Map<PendingIntent, ArrayList<Bundle>> deliveries = new LinkedHashMap<PendingIntent, ArrayList<Bundle>>();
		synchronized (GeofenceRegistry.class) {
			dropExpired();
			for (String requestId : requestIds) {
				Registration registration = registrations.get(requestId);
				if (registration == null || (registration.geofence.transitionTypes & transition) == 0)
					continue;
				ArrayList<Bundle> geofences = deliveries.get(registration.pendingIntent);
				if (geofences == null) {
					geofences = new ArrayList<Bundle>();
					deliveries.put(registration.pendingIntent, geofences);
				}
				geofences.add(registration.geofence.toBundle());
			}
		}

		int reported = 0;
		for (Map.Entry<PendingIntent, ArrayList<Bundle>> delivery : deliveries.entrySet()) {
			Intent fillIn = new Intent();
			fillIn.putExtra(EXTRA_TRANSITION, transition);
			fillIn.putParcelableArrayListExtra(EXTRA_GEOFENCES, delivery.getValue());
			try {
				delivery.getKey().send(context, 0, fillIn);
				reported += delivery.getValue().size();
			} catch (PendingIntent.CanceledException e) {
				remove(delivery.getKey());
			}
		}
		return reported;
	}
}
