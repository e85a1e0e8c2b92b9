/*
 * Registers this device with the server by POSTing its Android ID, a push address and a push
 * service name. The outcome is reported through SuccesRunnable or ErrorRunnable.
 */
package com.melvovio.skypriority.request;

import android.content.Context;
import android.provider.Settings;

import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.request.base.Constants;
import com.melvovio.skypriority.request.base.Parameters;
import com.melvovio.skypriority.request.base.RequestRunnable;

public class DeviceRequest extends BaseRequest {

	private final String URL_REGISTER = "device/register";

	public DeviceRequest(Context context, RequestListener requestListener) {
		super(context, requestListener);
	}

	public void register(String pushaddress, String pushservice) {
		runInBackground(new RegisterRunnable(pushaddress, pushservice));
	}

	private class RegisterRunnable extends RequestRunnable {
		private String pushaddress;
		private String pushservice;

		public RegisterRunnable(String pushaddress, String pushservice) {
			this.pushaddress = pushaddress;
			this.pushservice = pushservice;
		}

		@Override
		protected String getUrl() {
			return Constants.BASE_URL + URL_REGISTER;
		}

		@Override
		protected RequestType getType() {
			return RequestType.POST;
		}

		@Override
		protected Parameters getParameters() {
			Parameters params = new Parameters();
			// ANDROID_ID is read from the system settings each time parameters are built and is
			// sent as the deviceaddress field.
			params.put("deviceaddress", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			params.put("pushaddress", pushaddress);
			params.put("platform", "android");
			params.put("pushservice", pushservice);
			return params;
		}

		/**
		 * The server's reply text is ignored; only a success signal with a null argument is passed
		 * on.
		 */
		@Override
		protected void succes(String message) {
			runOnUiThread(new SuccesRunnable(null));
		}

		@Override
		protected void error(String message, int errorcode) {
			runOnUiThread(new ErrorRunnable(message, errorcode));
		}
	}
	
}
