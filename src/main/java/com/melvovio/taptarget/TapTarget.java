/*
 * Gives the host app one process-wide entry point that forwards to separate analytics, push
 * messaging and fence components, each fetched as its own singleton in the private constructor.
 * init saves the bundle id in Database and then passes it on to every component. Database is where
 * the messenger fragment later reads the bundle id back. Session, logging and push calls delegate
 * directly to their component. Two helpers launch the messenger screen and, under a condition, the
 * settings screen.
 */
package com.melvovio.taptarget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvovio.taptarget.actions.ActionActivity;
import com.melvovio.taptarget.database.Database;
import com.melvovio.taptarget.settings.SettingsActivity;
import com.melvovio.taptarget.settings.SettingsInterface;
import com.melvovio.taptarget.utils.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TapTarget {
	private static TapTarget instance;

	private Analytics analytics;
	private GCM gcm;
	private Fences fences;

	private Context context;

	/**
	 * Creates the instance lazily on first use and keeps the application context rather than ctx,
	 * so no Activity is held. Later calls ignore their argument and return the first instance.
	 */
	public static TapTarget getInstance(Context ctx) {
		if (instance == null)
			instance = new TapTarget(ctx.getApplicationContext());
		return instance;
	}

	private TapTarget(Context ctx) {
		context = ctx;

		analytics = Analytics.getInstance(ctx);
		gcm = GCM.getInstance(ctx);
		fences = Fences.getInstance(ctx);
	}

	/**
	 * The bundle id is written to Database before the components are initialised, so readers such
	 * as ActionMessengerFragment can get it back with getBundle.
	 */
	public void init(String apikey, String taptargetbundleid) {
		Database.getInstance(context).saveBundle(taptargetbundleid);
		
		analytics.init(apikey, taptargetbundleid);
		gcm.init(taptargetbundleid);
		fences.init(taptargetbundleid);
	}

	// Sessions
	public void startsession() {
		analytics.startSession();
	}

	public void stopSession() {
		analytics.stopSession();
	}

	public String getSessionId() {
		return analytics.getSessionId();
	}

	// Logging
	public void log(String path, String value) {
		// Same as the three-argument form with a score of 0.
		log(path, value, 0);
	}

	public void log(String path, String value, int score) {
		analytics.log(path, value, score);
	}

	// GCM
	public String getProjectId() {
		return gcm.getProjectId();
	}

	public void addProjectIds(List<String> projectids) {
		gcm.addProjectIds(projectids);
	}

	public void setNotificationSettings(String title, int icon) {
		// Same as the three-argument form with a null action.
		gcm.setNotificationSettings(title, icon, null);
	}

	public void setNotificationSettings(String title, int icon,
			String action) {
		gcm.setNotificationSettings(title, icon, action);
	}

	public void sendRegistrationIdToBackend(String regid, String pushservice) {
		gcm.sendRegistrationIdToBackend(regid, pushservice);
	}

	// Utils

	/**
	 * Open activity with messenger
	 */
	public void openMessenger(Activity act) {
		// Builds the payload {"action":"messenger"} and hands it to ActionActivity as a string
		// extra named payload.
		JSONObject payload = new JSONObject();
		// The catch only satisfies the checked exception; with a literal key and a string value,
		// put does not throw.
		try {
			payload.put("action", "messenger");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(act, ActionActivity.class);
		intent.putExtra("payload", payload.toString());

		act.startActivity(intent);
	}

	public static void showSettingsPage(Context context,
			SettingsInterface listener) {
		Bundle bundle = new Bundle();
		// putSerializable needs a Serializable value, so the listener crosses to SettingsActivity
		// under the key SettingsInterface.
		bundle.putSerializable("SettingsInterface", listener);

		Intent intent = new Intent(context, SettingsActivity.class);
		intent.putExtras(bundle);

		// Only shown when location is off, or beacons are usable but bluetooth is off
		if (!Utils.isLocationEnabled(context)
				|| (Utils.isReadyForBeacons(context) && !Utils
						.isBluetoothEnabled(context)))
			context.startActivity(intent);
	}
}
