package com.melvovio.skypriority.receiver;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.melvovio.skypriority.request.DeviceRequest;

/**
 * Receives the Baidu push bind started by SkyApplication.initBaidu and sends the channel id to the
 * server as this device's push address.
 */
public class BaiduPushReceiver extends PushMessageReceiver {

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
		// errorCode 0 is a successful bind; anything else leaves the device unregistered.
		if (errorCode == 0 && channelId != null) {
			new DeviceRequest(context, null).register(channelId, "baidu");
		}
	}
}
