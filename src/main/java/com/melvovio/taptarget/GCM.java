package com.melvovio.taptarget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melvovio.taptarget.database.Database;
import com.melvovio.taptarget.request.Request;
import com.melvovio.taptarget.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Push registration and the notification settings GcmIntentService and NotificationUtil read.
 * The registration id goes to the analytics service ("register") and to the app, as the
 * ACTION_REGISTERED broadcast with the "regid" extra.
 */
public class GCM {

	public static final String ACTION_REGISTERED = "com.melvovio.taptarget.REGISTERED";

	private final String REGISTER = "register";

	private static GCM instance;

	public static GCM getInstance(Context ctx) {
		if (instance == null)
			instance = new GCM(ctx.getApplicationContext());
		return instance;
	}

	private Context context;

	/**
	 * Sender ids added by the app, registered for along with getProjectId().
	 */
	private final List<String> projectids = new ArrayList<String>();

	private GCM(Context ctx) {
		context = ctx;
	}

	/**
	 * Registers on a thread of its own: GoogleCloudMessaging.register blocks.
	 */
	public void init(String taptargetbundleid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				register();
			}
		}, GCM.class.getSimpleName()).start();
	}

	private void register() {
		String[] senderids;
		synchronized (projectids) {
			ArrayList<String> ids = new ArrayList<String>();
			ids.add(getProjectId());
			for (String id : projectids)
				if (!ids.contains(id))
					ids.add(id);
			senderids = ids.toArray(new String[ids.size()]);
		}

		String regid;
		try {
			regid = GoogleCloudMessaging.getInstance(context).register(senderids);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		getPreferences(context).edit().putString("regid", regid).commit();

		sendRegistrationIdToBackend(regid, "google");

		Intent intent = new Intent(ACTION_REGISTERED);
		intent.setPackage(context.getPackageName());
		intent.putExtra("regid", regid);
		context.sendBroadcast(intent);
	}

	/**
	 * The sender id of the TapTarget push project (a resource, so an app can override it).
	 */
	public String getProjectId() {
		return context.getString(R.string.taptarget_gcm_project_id);
	}

	public void addProjectIds(List<String> projectids) {
		synchronized (this.projectids) {
			for (String id : projectids)
				if (id != null && !this.projectids.contains(id))
					this.projectids.add(id);
		}
	}

	/**
	 * A null action shows the library's notification; otherwise pushes are rebroadcast under it.
	 */
	public void setNotificationSettings(String title, int icon, String action) {
		getPreferences(context).edit()
				.putString("title", title)
				.putInt("icon", icon)
				.putString("action", action)
				.commit();
	}

	public void sendRegistrationIdToBackend(String regid, String pushservice) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("deviceId", Utils.getDeviceId(context)));
		params.add(new BasicNameValuePair("bundleId", Database.getInstance(context).getBundle()));
		params.add(new BasicNameValuePair("os", "android"));
		params.add(new BasicNameValuePair("regid", regid));
		params.add(new BasicNameValuePair("pushservice", pushservice));

		Request.getInstance(context).post(REGISTER, params);
	}

	public static String getNotificationTitle(Context context) {
		return getPreferences(context).getString("title", null);
	}

	/**
	 * 0 when no settings were made.
	 */
	public static int getNotificationIcon(Context context) {
		return getPreferences(context).getInt("icon", 0);
	}

	public static String getNotificationAction(Context context) {
		return getPreferences(context).getString("action", null);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(GCM.class.toString(), Context.MODE_PRIVATE);
	}
}
