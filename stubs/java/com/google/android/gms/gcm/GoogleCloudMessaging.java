package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play services: cloud messaging registration. register() hands out one
 * generated registration id per app and set of sender ids, kept for the process, and, like Google
 * Play services, refuses to block the main thread. Messages reach the app as the
 * "com.google.android.c2dm.intent.RECEIVE" broadcast a host sends (extras "message", "payload").
 */
public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_GCM = "gcm";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static GoogleCloudMessaging instance;

	/** Registration ids by package and sorted sender ids. */
	private static final Map<String, String> registrations = new HashMap<String, String>();

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		return instance;
	}

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	/**
	 * Blocking; call it off the main thread. The same sender ids give the same id again.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0)
			throw new IllegalArgumentException("No senderIds");
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IOException("MAIN_THREAD");
		String[] sorted = senderIds.clone();
		Arrays.sort(sorted);
		String key = context.getPackageName() + ":" + Arrays.toString(sorted);
		synchronized (registrations) {
			String regid = registrations.get(key);
			if (regid == null) {
				regid = "APA91" + UUID.randomUUID().toString().replace("-", "");
				registrations.put(key, regid);
			}
			return regid;
		}
	}

	/**
	 * The type of a received message: its "message_type" extra, MESSAGE_TYPE_GCM when absent;
	 * null for an intent that is no cloud message.
	 */
	public String getMessageType(Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction()))
			return null;
		String messageType = intent.getStringExtra("message_type");
		return messageType == null ? MESSAGE_TYPE_GCM : messageType;
	}
}
