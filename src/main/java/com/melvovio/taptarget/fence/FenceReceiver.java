/*
 * Reports geofence entries to a backend, re-registers fences on exit and keeps a beacon service
 * running, based on the TYPE extra of the incoming broadcast. An entry posts one report per
 * triggering fence through Request, throttled by each fence's stored timestamp. getParameters
 * supplies the shared device, bundle and location fields of that report.
 */
package com.melvovio.taptarget.fence;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.melvovio.taptarget.Fences;
import com.melvovio.taptarget.database.Database;
import com.melvovio.taptarget.database.model.TapFence;
import com.melvovio.taptarget.request.Request;
import com.melvovio.taptarget.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FenceReceiver extends BroadcastReceiver {

	private final String IS_IN_GEOFENCE = "isInGeofence";

	@Override
	public void onReceive(Context context, Intent intent) {
		if( !intent.hasExtra("TYPE") ) return;
		if( !intent.hasExtra("PACKAGE") ) return;
		// Only broadcasts tagged with this app's own package pass, as GeofenceRequester and
		// GeofenceRemover tag their PendingIntents.
		if( ! intent.getStringExtra("PACKAGE").equals(context.getPackageName() )) return;


		GeofencingEvent event = GeofencingEvent.fromIntent(intent);

		if(intent.getStringExtra("TYPE").equals("GEOFENCE") && event != null && event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {

			// Report the entered geofences to the backend
			List<Geofence> geofences = event.getTriggeringGeofences();
			long	timestamp	= System.currentTimeMillis();
			for(Geofence fence : geofences) {
				// Check if this event occured in the past 10 minutes (10 * 60 * 1000 ms.)
				TapFence tapfence = TapFence.getById(context, fence.getRequestId());
				// A geofence whose row is gone is skipped; the other triggering fences are handled.
				if (tapfence == null) continue;

				// A report goes out only if the last stored entry is over ten minutes old: stored
				// 1,000,000 ms, now 1,500,000 ms gives 500,000, not above 600,000, so nothing is
				// posted.
				if(timestamp - (10 * 60 * 1000) > tapfence.timestamp) {
					ArrayList<NameValuePair> params = getParameters(context);
					params.add(new BasicNameValuePair("geofenceid", fence.getRequestId()));

					Request.getInstance(context).post(IS_IN_GEOFENCE, params);
				}

				// Saved even when no report was sent, so repeated entries inside the window keep
				// pushing it forward.
				tapfence.timestamp = timestamp;
				tapfence.save(context);

			}
		} else if(intent.getStringExtra("TYPE").equals("GEOFENCE") && event != null && event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT){
			// An exit re-registers the fences of the stored bundle through Fences.
			Fences.getInstance(context).init(Database.getInstance(context).getBundle());
		} else if(intent.getStringExtra("TYPE").equals("IBEACON")) {
			// iBeacon received
			// 1. Check if Bluetooth is enabled;
			if(!Utils.isBluetoothEnabled(context)) return;

			// 2. Make sure that the Beacon service has been started;
			boolean isServiceRunning = false;
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Running services are matched by class name, so the beacon service is started only if
			// no instance is running.
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (BeaconService.class.getName().equals(service.service.getClassName())) {
					isServiceRunning = true;
				}
			}

			if(!isServiceRunning) {
				context.startService(new Intent(context, BeaconService.class));
			}

			return;
		}

	}

	/**
	 * Builds the common report parameters: device, bundle, platform and the newest last-known
	 * location, if there is one.
	 */
	private ArrayList<NameValuePair> getParameters(Context context) {
		LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);						
		Location lastKnownGpsLoc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location lastKnownNetworkLoc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 		
		Location mLocation = null;
		// The newer fix wins. For example, GPS at 100 and network at 200 picks network. A missing
		// GPS fix falls to network, which may also be null. A missing network fix keeps GPS.
		if(lastKnownGpsLoc==null || (lastKnownNetworkLoc!=null && lastKnownGpsLoc.getTime()<lastKnownNetworkLoc.getTime())) {
			mLocation = lastKnownNetworkLoc;			
		}else {
			mLocation = lastKnownGpsLoc;
		}
		ArrayList<NameValuePair> retval = new ArrayList<NameValuePair>();
		retval.add(new BasicNameValuePair("deviceId", Utils.getDeviceId(context)));
		retval.add(new BasicNameValuePair("bundleId", Database.getInstance(context).getBundle()));
		retval.add(new BasicNameValuePair("os", "android"));
		retval.add(new BasicNameValuePair("deviceType", Build.MODEL));
		retval.add(new BasicNameValuePair("osversion", Build.VERSION.RELEASE));

		// Without a fix from either provider, lat and lon are left out rather than sent empty.
		if (mLocation != null) {
			retval.add(new BasicNameValuePair("lat", mLocation.getLatitude() + ""));
			retval.add(new BasicNameValuePair("lon", mLocation.getLongitude() + ""));
		}
		return retval;
	}
}
