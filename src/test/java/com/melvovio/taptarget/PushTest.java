/*
 * Robolectric tests for TapTarget push messages. After init, the push id is sent both as an
 * analytics push_registration and, once a user is stored, as the app server's device address.
 * push() delivers a message the way the push service does: a permission-checked broadcast, then
 * the started GcmIntentService run directly. Depending on its payload and the notification
 * settings, a message becomes a plain notification, a notification opening a web page, or a
 * rebroadcast under the app's own action.
 */
package com.melvovio.taptarget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvovio.skypriority.LanguageActivity;
import com.melvovio.skypriority.database.model.User;
import com.melvovio.taptarget.actions.ActionActivity;
import com.melvovio.taptarget.gcm.GcmIntentService;
import com.pelrilor.skypriority.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends TapTargetTestBase {

	@Test
	public void thePushIdReachesTheAnalyticsServiceAndTheAppServer() throws Exception {
		// The user is stored before init, because the device record sent to the app server needs
		// the user's API token.
		User.save(app(), new JSONObject().put("userid", "1").put("name", "Anna").put("apitoken", "tok-anna-7f3a9c"), "anna", "skyteam1");
		app().initTaptarget();

		waitFor("both registrations", () -> mine("push_registration", "deviceId").size() == 1 && mine("device", "deviceaddress").size() == 1);
		JSONObject registration = mine("push_registration", "deviceId").get(0);
		assertTrue(registration.getString("regid").startsWith("APA91"));
		assertEquals(BUNDLE, registration.getString("bundleId"));
		JSONObject device = mine("device", "deviceaddress").get(0);
		// The app server gets the same id as the analytics service, marked as coming from google.
		assertEquals(registration.getString("regid"), device.getString("pushaddress"));
		assertEquals("google", device.getString("pushservice"));

		// a second push service's id is kept beside the first
		TapTarget.getInstance(app()).sendRegistrationIdToBackend("baidu-channel-1", "baidu");
		waitFor("the second registration", () -> mine("push_registration", "deviceId").size() == 2);
		// The first record's id is unchanged after the baidu one is added.
		assertEquals(registration.getString("regid"), mine("push_registration", "deviceId").get(0).getString("regid"));
	}

	@Test
	public void aPushShowsANotificationOrOpensItsPageOrIsRebroadcastUnderTheAppsAction() throws Exception {
		app().initTaptarget();

		// A message without a payload becomes a notification titled "SkyPriority" that opens
		// LanguageActivity.
		push(new Intent().putExtra("message", "Gate C4 is open"));
		Notification plain = notifications().get(0);
		assertEquals("SkyPriority", shadowOf(plain).getContentTitle());
		assertEquals("Gate C4 is open", shadowOf(plain).getContentText());
		assertEquals(LanguageActivity.class.getName(), shadowOf(plain.contentIntent).getSavedIntent().getComponent().getClassName());

		// The page is served by the stub server, so the web view's load can be checked against the
		// same URL.
		String url = "http://127.0.0.1:" + server.getHttpPort() + "/offers/lounge.html";
		// A "webview" payload makes the notification open an ActionActivity whose first content
		// child is a WebView loading the URL.
		push(new Intent().putExtra("message", "Lounge offer").putExtra("payload", new JSONObject().put("action", "webview").put("url", url).toString()));
		Notification offer = notifications().get(1);
		assertEquals("Lounge offer", shadowOf(offer).getContentText());
		Intent open = shadowOf(offer.contentIntent).getSavedIntent();
		ActionActivity page = Robolectric.buildActivity(ActionActivity.class, open).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		final List<Intent> heard = new ArrayList<Intent>();
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, new IntentFilter("com.pelrilor.skypriority.PUSH"));
		// Once an action is set, a push is rebroadcast under it: the receiver hears "Boarding" and
		// the notification count stays at 2.
		TapTarget.getInstance(app()).setNotificationSettings("SkyPriority", R.drawable.icon_push_notification, "com.pelrilor.skypriority.PUSH");
		push(new Intent().putExtra("message", "Boarding"));
		idle();
		assertEquals("Boarding", heard.get(0).getStringExtra("message"));
		assertEquals(2, notifications().size());
	}

	/** As the push service delivers a message: GcmBroadcastReceiver hands it to GcmIntentService. */
	private void push(Intent message) {
		// the receiver takes messages only from a sender holding the push service's permission
		shadowOf(app()).grantPermissions("com.google.android.c2dm.permission.SEND");
		app().sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
		idle();
		// The receiver does no work itself; the service intent it started is taken and run with
		// handleIntent.
		Intent wakeful = shadowOf(app()).getNextStartedService();
		Robolectric.buildIntentService(GcmIntentService.class, wakeful).create().handleIntent();
	}

	private static List<Notification> notifications() {
		// Returns every notification posted so far, so the indexes in the test follow the order of
		// the pushes.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
