/*
 * Stand-in for Baidu Cloud Push (com.baidu.android.pushservice), a host service that cannot be
 * reached here. Only the members the app calls.
 *
 * startWork binds the app locally: it makes a channel id (and user id) for this app install, keeps
 * them in the app's shared preferences so later binds yield the same ids, and delivers the bind
 * result as the real service does: a broadcast under PushConstants.ACTION_RECEIVE to the app's own
 * PushMessageReceiver, which calls its onBind.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;
import java.util.UUID;

public class PushManager {

	private static final String PREFS = "com.baidu.android.pushservice.standin";

	public static void startWork(Context context, int loginType, String apiKey) {
		if (loginType != PushConstants.LOGIN_TYPE_API_KEY)
			throw new IllegalArgumentException("Unsupported login type " + loginType);

		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String channelId = prefs.getString("channel_id", null);
		String userId = prefs.getString("user_id", null);
		String appId = prefs.getString("app_id:" + apiKey, null);

		SharedPreferences.Editor editor = prefs.edit();
		Random random = new Random();
		if (channelId == null) {
			channelId = String.valueOf(random.nextLong() & Long.MAX_VALUE);
			editor.putString("channel_id", channelId);
		}
		if (userId == null) {
			userId = String.valueOf(random.nextLong() & Long.MAX_VALUE);
			editor.putString("user_id", userId);
		}
		if (appId == null) {
			appId = String.valueOf(String.valueOf(apiKey).hashCode() & 0x7fffffff);
			editor.putString("app_id:" + apiKey, appId);
		}
		editor.commit();

		Intent intent = new Intent(PushConstants.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushConstants.EXTRA_METHOD, PushConstants.METHOD_BIND);
		intent.putExtra(PushConstants.EXTRA_ERROR_CODE, PushConstants.ERROR_SUCCESS);
		intent.putExtra(PushConstants.EXTRA_APP_ID, appId);
		intent.putExtra(PushConstants.EXTRA_USER_ID, userId);
		intent.putExtra(PushConstants.EXTRA_CHANNEL_ID, channelId);
		intent.putExtra(PushConstants.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}
}
