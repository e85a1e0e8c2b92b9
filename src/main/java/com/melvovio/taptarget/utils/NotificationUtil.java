/*
 * Posts one status-bar notification for an incoming push Intent and logs its delivery through
 * TapTarget. showTaptargetNotification first calls filterAction: it logs the delivery and, when
 * the JSON payload names an accepted action, posts a notification that opens ActionActivity with
 * that payload. Otherwise showNotification posts a notification that launches the app with the
 * message text. Both take their ids from a counter in shared preferences, so each notification
 * gets its own id and PendingIntent request code.
 */
package com.melvovio.taptarget.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.melvovio.taptarget.GCM;
import com.melvovio.taptarget.TapTarget;
import com.melvovio.taptarget.actions.ActionActivity;
import com.melvovio.taptarget.gcm.GcmIntentService;

import org.json.JSONObject;

public class NotificationUtil {
	
	public static void showTaptargetNotification(Context context, Intent intent) {
		if (filterAction(context, intent)) { // dont show system notification
			
		} else {
			showNotification(context, intent.getStringExtra("message"));
		}
	}
	
	/**
	 * The first placeholder takes the payload's messageid and the second the message text;
	 * messageid "42" and message "Hi" give "/pushdelivered/42/Hi", while LOG_DELIVERED_FORMAT
	 * gives "/pushdelivered/Hi".
	 */
	private static final String LOG_DELIVERED_MESSAGEID_FORMAT = "/pushdelivered/%1$s/%2$s";
	private static final String LOG_DELIVERED_FORMAT = "/pushdelivered/%1$s";

	// returns true if the payload carries a supported action and a notification
	// opening ActionActivity has been shown; false if the plain system
	// notification that starts the app still needs to be shown
	private static boolean filterAction(Context context, Intent intent) {
		if (intent.hasExtra("message")
				&& intent.hasExtra("payload")
				&& intent.getStringExtra("payload").length() > 0) {

			String payloadJsonStr = intent.getStringExtra("payload");

			try {
				JSONObject payload = new JSONObject(payloadJsonStr);

				// messageid is optional; without it the delivery is logged by message text alone.
				if(payload.has("messageid")) {
					String messageid = payload.getString("messageid");

					// log that this push has been delivered.
					TapTarget.getInstance(context).log(
						String.format(LOG_DELIVERED_MESSAGEID_FORMAT,
							messageid,
							intent.getStringExtra("message")),
						"");
				} else {
					// log that this push has been delivered.
					TapTarget.getInstance(context).log(
						String.format(LOG_DELIVERED_FORMAT,
							intent.getStringExtra("message")),
						"");
				}

				// Delivery is logged before this check, so a push with an unaccepted action is
				// still counted; a missing "action" key makes getString throw, and the catch turns
				// that into the plain notification.
				String action = payload.getString("action");

				if(!isValidAction(action)) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}

			Intent notificationIntent = new Intent(context, ActionActivity.class);
			notificationIntent.putExtra("payload", payloadJsonStr);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The id doubles as the request code: with FLAG_UPDATE_CURRENT a distinct code keeps
			// each PendingIntent separate, so a later push does not overwrite the payload extra of
			// an earlier unopened one.
			int id = getNotificationId(context);

			PendingIntent contentIntent = PendingIntent.getActivity(
				context,
				id,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

			String title = GCM.getNotificationTitle(context);
			int icon = GCM.getNotificationIcon(context);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(intent.getStringExtra("message"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setVibrate(new long[] { 200, 0, 200 });

			NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

			mNotificationManager.notify(id, mBuilder.build());

			return true;
		} else {
			if (intent.hasExtra("message")) {
				// log that this push has been delivered.
				TapTarget.getInstance(context).log(
					String.format(LOG_DELIVERED_FORMAT,
						intent.getStringExtra("message")),
					"");
			}
		}

		return false;
	}

	private static boolean isValidAction(String action) {
		// Matching is exact and case-sensitive, so "WebView" or any other value falls back to the
		// plain notification.
		return action.equals("webview");
	}

	private static void showNotification(Context context, String msg) {
		int id = getNotificationId(context);

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Uses the launch intent of the app's own package, so tapping opens its main entry
		// activity rather than a specific screen.
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		
		PendingIntent p = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		
		String title = GCM.getNotificationTitle(context);
		int icon = GCM.getNotificationIcon(context);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(icon)
		.setContentTitle(title)
		.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(msg))
		.setContentText(msg)
		.setVibrate(new long[] { 100, 100, 200 })
		.setAutoCancel(true);

		mBuilder.setContentIntent(p);
		mNotificationManager.notify(id, mBuilder.build());
	}

	/**
	 * The counter lives in a private preference file named by Class.toString(), i.e. "class
	 * com.melvovio.taptarget.gcm.GcmIntentService"; with no stored value the first call returns 1
	 * and stores 2, the next returns 2, and so on.
	 */
	private static int getNotificationId(Context context) {
		SharedPreferences p = context.getSharedPreferences(GcmIntentService.class.toString(), Context.MODE_PRIVATE);
		int id = p.getInt("ID", 1);

		p.edit().putInt("ID", id + 1).commit();
		return id;
	}
}
