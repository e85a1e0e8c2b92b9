package com.melvovio.taptarget;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.taptarget.analytics.BulkTimerClass;
import com.melvovio.taptarget.database.Database;
import com.melvovio.taptarget.database.model.Log;
import com.melvovio.taptarget.utils.Utils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sessions and log entries. Each entry is stored as a Log row holding the JSON object that
 * BulkTimerClass sends to the "bulk" endpoint.
 */
public class Analytics {

	private static Analytics instance;

	public static Analytics getInstance(Context ctx) {
		if (instance == null)
			instance = new Analytics(ctx.getApplicationContext());
		return instance;
	}

	private Context context;

	/**
	 * Set by startSession, cleared by stopSession; null while no session runs.
	 */
	private volatile String sessionid;

	private Analytics(Context ctx) {
		context = ctx;
	}

	/**
	 * The api key is kept, so entries logged before the next init (a push received while the app
	 * is closed) still carry it.
	 */
	public void init(String apikey, String taptargetbundleid) {
		getPreferences().edit().putString("apikey", apikey).commit();

		new BulkTimerClass(context, taptargetbundleid).start();
	}

	public void startSession() {
		sessionid = UUID.randomUUID().toString();
	}

	public void stopSession() {
		sessionid = null;
	}

	public String getSessionId() {
		return sessionid;
	}

	public void log(String path, String value, int score) {
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("apikey", orNull(getPreferences().getString("apikey", null)));
			parameters.put("bundleid", orNull(Database.getInstance(context).getBundle()));
			parameters.put("deviceid", orNull(Utils.getDeviceId(context)));
			parameters.put("sessionid", orNull(sessionid));
			parameters.put("path", orNull(path));
			parameters.put("value", orNull(value));
			parameters.put("score", score);
			parameters.put("timestamp", System.currentTimeMillis());
			parameters.put("os", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		new Log(parameters.toString()).save(context);
	}

	private static Object orNull(String value) {
		return value == null ? JSONObject.NULL : value;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(Analytics.class.toString(), Context.MODE_PRIVATE);
	}
}
