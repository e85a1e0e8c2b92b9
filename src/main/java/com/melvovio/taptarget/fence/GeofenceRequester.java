package com.melvovio.taptarget.fence;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers geofences with Location Services. Transitions are delivered as a broadcast carrying
 * the PACKAGE and TYPE extras that FenceReceiver checks.
 */
public class GeofenceRequester implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

	private final Context context;

	private PendingIntent mGeofencePendingIntent;

	private boolean mInProgress;

	private ArrayList<Geofence> mCurrentGeofences;

	/**
	 * Request code handed to startResolutionForResult, so the Activity's onActivityResult can
	 * recognise this resolution.
	 */
	private static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	private GoogleApiClient googleApiClient;

	public GeofenceRequester(final Context activityContext) {
		context = activityContext;
		mGeofencePendingIntent = null;
		googleApiClient = null;
		mInProgress = false;
	}

	public void setInProgressFlag(boolean flag) {
		mInProgress = flag;
	}

	public boolean getInProgressFlag() {
		return mInProgress;
	}

	public PendingIntent getRequestPendingIntent() {
		return createRequestPendingIntent();
	}

	public void addGeofences(List<Geofence> triggerList)
			throws UnsupportedOperationException {

		if (mInProgress) {
			throw new UnsupportedOperationException();
		}

		// Stored after the in-progress check, as a copy, so any List works and a rejected call
		// leaves the list of the request in progress.
		mCurrentGeofences = new ArrayList<Geofence>(triggerList);

		// Set before connecting. A second call throws until onResult or onConnectionFailed clears
		// it.
		mInProgress = true;

		requestConnection();
	}

	private void requestConnection() {
		getLocationClient().connect();
	}

	private GoogleApiClient getLocationClient() {
		if( googleApiClient == null ) {
			googleApiClient = new GoogleApiClient.Builder(context.getApplicationContext()).addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		}
		return googleApiClient;
	}


	private void continueAddGeofences() {
		// Get a PendingIntent that Location Services issues when a geofence transition occurs.
		// A fresh one, as a removal by intent may have cancelled the one kept before.
		mGeofencePendingIntent = null;
		mGeofencePendingIntent = createRequestPendingIntent();
		// Send a request to add geofences.

		PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(
				googleApiClient, mCurrentGeofences, mGeofencePendingIntent);

		// The returned status is not checked; onResult only clears the flag and disconnects.
		result.setResultCallback(this);
	}

	/*
	 * Once the connection is available, send a request to add the Geofences.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		continueAddGeofences();
	}

	/**
	 * Create a PendingIntent that sends a broadcast in your app when a
	 * geofence transition occurs.
	 */
	private PendingIntent createRequestPendingIntent() {
		// If the PendingIntent already exists
		if (null != mGeofencePendingIntent) {
			// Return the existing intent
			return mGeofencePendingIntent;

			// If no PendingIntent exists
		} else {
			// Create the geofence broadcast Intent
			//DONT TOUCH THIS UNLESS YOU KNOW WHAT YOU'RE DOING!
			Intent intent = new Intent("com.melvovio.taptarget.geofence.ACTION_RECEIVE_GEOFENCE");
			intent.setPackage(context.getPackageName());
			// These extras must pass FenceReceiver's checks: PACKAGE equal to this package name
			// and TYPE "GEOFENCE".
			intent.putExtra("PACKAGE", context.getPackageName());
			intent.putExtra("TYPE", "GEOFENCE");

			/*
			 * Always create a PendingIntent sent to Location Services with
			 * FLAG_UPDATE_CURRENT, so that sending the PendingIntent again
			 * updates the original. Otherwise, Location Services can't match
			 * the PendingIntent to requests made with it.
			 */
			return PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	/*
	 * If the connection failed and the error has a resolution, attempt to
	 * resolve it by starting Google Play services. The result of this call
	 * returns to onActivityResult
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Clears the flag so addGeofences can be called again. No retry is made here.
		mInProgress = false;

		/*
		 * Google Play services can resolve some errors it detects. If the error
		 * has a resolution, try sending an Intent to start a Google Play
		 * services activity that can resolve error.
		 */
		if (connectionResult.hasResolution()) {
			try {
				if (context instanceof Activity) {
					connectionResult.startResolutionForResult((Activity) context,
							CONNECTION_FAILURE_RESOLUTION_REQUEST);
				}

			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onResult(Status status) {
		mInProgress = false;
		// Disconnect the location client
		getLocationClient().disconnect();

		mInProgress = false;
	}

}
