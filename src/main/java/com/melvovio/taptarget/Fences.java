package com.melvovio.taptarget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.melvovio.taptarget.database.Database;
import com.melvovio.taptarget.database.model.TapFence;
import com.melvovio.taptarget.fence.GeofenceRemover;
import com.melvovio.taptarget.fence.GeofenceRequester;
import com.melvovio.taptarget.request.Request;
import com.melvovio.taptarget.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the bundle's fences from the analytics service into TapFence rows, removes those gone,
 * registers the nearest geofences with Location Services, and lets FenceReceiver start
 * BeaconService where iBeacons are stored.
 */
public class Fences {

	private final String FENCES = "fences";

	private static final String ACTION_RECEIVE_GEOFENCE = "com.melvovio.taptarget.geofence.ACTION_RECEIVE_GEOFENCE";

	private static Fences instance;

	public static Fences getInstance(Context ctx) {
		if (instance == null)
			instance = new Fences(ctx.getApplicationContext());
		return instance;
	}

	private Context context;

	private Fences(Context ctx) {
		context = ctx;
	}

	/**
	 * The fences come from the analytics service of the stored bundle (Request adds it to the
	 * URL); the reply is handled on Request's worker thread.
	 */
	public void init(String taptargetbundleid) {
		Request.getInstance(context).get(FENCES, new Request.OnResponseReceivedListener() {
			@Override
			public void onResponseReceived(String response) {
				update(response);
			}

			@Override
			public void error() {
			}
		});
	}

	private void update(String response) {
		JSONArray result;
		try {
			result = new JSONObject(response).getJSONArray("result");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// Store the fences; a fence stored before keeps its last entry time (the 10-minute window).
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < result.length(); i++) {
			try {
				TapFence tapfence = new TapFence(result.getJSONObject(i));
				TapFence stored = TapFence.getById(context, String.valueOf(tapfence.id));
				if (stored != null)
					tapfence.timestamp = stored.timestamp;
				tapfence.save(context);
				ids.add(String.valueOf(tapfence.id));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Fences the service no longer has: forget them, and unregister their geofences.
		final ArrayList<String> toRemove = new ArrayList<String>();
		for (TapFence stale : TapFence.getToRemove(context, toIdList(ids))) {
			Database.getInstance(context).delete("TapFences", "id = ?", new String[] { String.valueOf(stale.id) });
			if (stale.geofencetypeid == TapFence.TYPE_GEOFENCE)
				toRemove.add(String.valueOf(stale.id));
		}

		// Geofences that are no longer among the nearest are unregistered too.
		final ArrayList<TapFence> nearest = TapFence.getGeofences(context);
		List<String> nearestIds = new ArrayList<String>();
		for (TapFence tapfence : nearest)
			nearestIds.add(String.valueOf(tapfence.id));
		for (TapFence far : TapFence.getToRemove(context, toIdList(nearestIds)))
			if (far.geofencetypeid == TapFence.TYPE_GEOFENCE)
				toRemove.add(String.valueOf(far.id));

		new GeofenceRemover(context, new GeofenceRemover.GeoFenceRemoveListener() {
			@Override
			public void onGeofencesRemoved() {
				addGeofences(nearest);
			}

			@Override
			public void onGeofencesRemovedFailed() {
				addGeofences(nearest);
			}
		}).removeGeofencesById(toRemove);

		// FenceReceiver starts BeaconService on this broadcast when Bluetooth is on.
		if (Utils.isReadyForBeacons(context)) {
			Intent intent = new Intent(ACTION_RECEIVE_GEOFENCE);
			intent.setPackage(context.getPackageName());
			intent.putExtra("PACKAGE", context.getPackageName());
			intent.putExtra("TYPE", "IBEACON");
			context.sendBroadcast(intent);
		}
	}

	private void addGeofences(List<TapFence> tapfences) {
		if (tapfences.size() == 0)
			return;

		ArrayList<Geofence> geofences = new ArrayList<Geofence>();
		for (TapFence tapfence : tapfences)
			geofences.add(new Geofence.Builder()
					.setRequestId(String.valueOf(tapfence.id))
					.setCircularRegion(tapfence.lat, tapfence.lon, tapfence.radius)
					.setExpirationDuration(Geofence.NEVER_EXPIRE)
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
					.build());

		new GeofenceRequester(context).addGeofences(geofences);
	}

	/**
	 * "(1,2,3)", the form TapFence.getToRemove takes.
	 */
	private static String toIdList(List<String> ids) {
		StringBuilder list = new StringBuilder("(");
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0)
				list.append(',');
			list.append(ids.get(i));
		}
		return list.append(')').toString();
	}
}
