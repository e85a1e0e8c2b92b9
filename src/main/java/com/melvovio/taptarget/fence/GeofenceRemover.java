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
import com.google.android.gms.location.LocationServices;

import java.util.List;

/**
 * Removes geofences either by id list or by the shared broadcast PendingIntent, and reports the
 * outcome to the listener.
 */
public class GeofenceRemover implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		ResultCallback<Status> {

	public enum REQUEST_TYPE {
		ADD, REMOVE
	};
	public enum REMOVE_TYPE {
		INTENT, LIST
	}
	private Context mContext;
	private boolean mInProgress;
	private REMOVE_TYPE mRequestType;
	private List<String> mCurrentGeofenceIds;
	private PendingIntent mCurrentIntent;
	private GoogleApiClient googleApiClient;
	
	private GeoFenceRemoveListener listener;

	public GeofenceRemover(Context context, GeoFenceRemoveListener listener) {
		mContext = context;
		mCurrentGeofenceIds = null;
		googleApiClient = null;
		mInProgress = false;
		this.listener = listener;
	}
	
	public void setInProgressFlag(boolean flag) {
		mInProgress = flag;
	}

	public boolean getInProgressFlag() {
		return mInProgress;
	}

	public void removeGeofencesById(List<String> geofenceIds)
			throws IllegalArgumentException, UnsupportedOperationException {
		// A null or empty list completes at once through onGeofencesRemoved without connecting.
		if ( geofenceIds == null || geofenceIds.size() == 0) {
			// Nothing to remove
			listener.onGeofencesRemoved();
			return;
		}

		// Only one removal at a time. The flag is set only through setInProgressFlag and is
		// cleared by onResult or onConnectionFailed.
		if (mInProgress) {
			throw new UnsupportedOperationException();
		}

		mRequestType = REMOVE_TYPE.LIST;
		mCurrentGeofenceIds = geofenceIds;

		requestConnection();
	}

	public void removeGeofencesByIntent() {

		if (mInProgress) {
			throw new UnsupportedOperationException();
		}

		mRequestType = REMOVE_TYPE.INTENT;
		mCurrentIntent = createRequestPendingIntent();

		requestConnection();
	}

	private PendingIntent createRequestPendingIntent() {

		// If the PendingIntent already exists
		if (null != mCurrentIntent) {
			// Return the existing intent
			return mCurrentIntent;

		} else {

			//DONT TOUCH THIS UNLESS YOU KNOW WHAT YOU'RE DOING!
			Intent intent = new Intent("com.melvovio.taptarget.geofence.ACTION_RECEIVE_GEOFENCE");
			intent.setPackage(mContext.getPackageName());
			intent.putExtra("PACKAGE", mContext.getPackageName());
			intent.putExtra("TYPE", "GEOFENCE");
			// Action, package, extras and request code 0 match GeofenceRequester, so this resolves to the
			// same PendingIntent the geofences were added with. Removal by intent depends on that
			// match.
			return PendingIntent.getBroadcast(mContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	/**
	 * Once the connection is available, send a request to remove the Geofences.
	 * The method signature used depends on what type of remove request was
	 * originally received.
	 */
	private void continueRemoveGeofences() {
		// Remove geofences.
		PendingResult<Status> result = null;
		// mRequestType is set by the public remove method before the connection is requested.
		switch (mRequestType) {
		case INTENT:
			result = LocationServices.GeofencingApi.removeGeofences(googleApiClient, mCurrentIntent );
			break;
		case LIST:
			result = LocationServices.GeofencingApi.removeGeofences(googleApiClient, mCurrentGeofenceIds);
			break;
		default:
			break;
		}
		if(result != null)
			result.setResultCallback(this);
	}

	private void requestConnection() {
		getLocationClient().connect();
	}
	
	private GoogleApiClient getLocationClient() {
		if( googleApiClient == null ) {
			googleApiClient = new GoogleApiClient.Builder(mContext.getApplicationContext()).addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		}
		return googleApiClient;
	}

	@Override
	public void onResult(Status status) {
		mInProgress = false;
		// Every result disconnects; a successful status reports onGeofencesRemoved, any other
		// onGeofencesRemovedFailed.
		getLocationClient().disconnect();
		
		
		// The PendingIntent is cancelled only after a removal by intent.
		if (mRequestType == REMOVE_TYPE.INTENT) {
			// Cancel the PendingIntent; the next removal by intent creates a new one.
			mCurrentIntent.cancel();
			mCurrentIntent = null;
		}
		
		if (status.isSuccess())
			listener.onGeofencesRemoved();
		else
			listener.onGeofencesRemovedFailed();

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		continueRemoveGeofences();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		mInProgress = false;
		
		// If the error has a resolution, start a Google Play services activity to resolve it.
		if (connectionResult.hasResolution()) {
			try {
				// Resolution needs an Activity context. Otherwise it is skipped, and the listener
				// is still told of the failure.
				if (mContext instanceof Activity) {	
					connectionResult.startResolutionForResult(
							(Activity) mContext, 0);
				}
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		}
		
		listener.onGeofencesRemovedFailed();
	
	}
	
	public interface GeoFenceRemoveListener {
		public abstract void onGeofencesRemoved();
		public abstract void onGeofencesRemovedFailed();
	}
}
