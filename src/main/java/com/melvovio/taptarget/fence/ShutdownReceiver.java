/*
 * Resets stored fence state through TapFence on every broadcast received, whatever its action;
 * FenceReceiver throttles reports by those timestamps.
 */
package com.melvovio.taptarget.fence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvovio.taptarget.database.model.TapFence;

public class ShutdownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Reset all stored fence timestamps
		TapFence.reset(context);
	}

}
