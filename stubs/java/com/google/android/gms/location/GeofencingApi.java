/*
 * Checks the client, then adds to or removes from the process-wide GeofenceRegistry. Each
 * PendingResult holds a status already decided and hands it to the callback on the main thread.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Stand-in for Google Play services: adds and removes geofences in the process-wide
 * GeofenceRegistry. Like Google Play services it needs a connected client built with
 * LocationServices.API.
 */
public class GeofencingApi {

	GeofencingApi() {
	}

	public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
		checkClient(client);
		if (geofences == null || geofences.isEmpty())
			throw new IllegalArgumentException("No geofence has been added to this request.");
		if (pendingIntent == null)
			throw new IllegalArgumentException("PendingIntent not set.");
		return new PendingResult<Status>(new Status(GeofenceRegistry.add(geofences, pendingIntent)));
	}

	public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
		checkClient(client);
		GeofenceRegistry.remove(geofenceRequestIds);
		return new PendingResult<Status>(new Status(Status.SUCCESS));
	}

	public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
		checkClient(client);
		GeofenceRegistry.remove(pendingIntent);
		return new PendingResult<Status>(new Status(Status.SUCCESS));
	}

	private static void checkClient(GoogleApiClient client) {
		if (client == null || !client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		if (!client.hasConnectedApi(LocationServices.API))
			throw new IllegalArgumentException("GoogleApiClient is not configured to use the LocationServices.API.");
	}
}
