/*
 * Stand-in for Baidu Cloud Push (com.baidu.android.pushservice), a host service that cannot be
 * reached here. Only the members the app calls: the receiver the app extends gets the bind result
 * that PushManager.startWork broadcasts.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (PushConstants.METHOD_BIND.equals(intent.getStringExtra(PushConstants.EXTRA_METHOD))) {
			onBind(context,
					intent.getIntExtra(PushConstants.EXTRA_ERROR_CODE, -1),
					intent.getStringExtra(PushConstants.EXTRA_APP_ID),
					intent.getStringExtra(PushConstants.EXTRA_USER_ID),
					intent.getStringExtra(PushConstants.EXTRA_CHANNEL_ID),
					intent.getStringExtra(PushConstants.EXTRA_REQUEST_ID));
		}
	}

	/**
	 * Result of PushManager.startWork; errorCode 0 means bound, channelId is the push address.
	 */
	public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId);
}
