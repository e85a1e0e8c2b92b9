/*
 * Reads the "regid" extra from the received broadcast and registers it with the server as a push
 * address for the service "google", passing no listener.
 */
package com.melvovio.skypriority.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvovio.skypriority.request.DeviceRequest;

public class RegisterReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String regid = intent.getStringExtra("regid");
		new DeviceRequest(context, null).register(regid, "google");
	}
}
