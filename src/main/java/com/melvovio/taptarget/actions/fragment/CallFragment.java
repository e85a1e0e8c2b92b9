/*
 * Shows call and call-back buttons; each button and its wait view become visible only when its
 * flag in the settings object equals "1". A tap shows the activity's indeterminate progress and
 * starts a worker thread. GetCallThread posts the bundle and device id to startCall and opens the
 * dialer with the returned tel value. CallbackTread posts to addCallback. Each thread clears its
 * loading flag and hides the progress whether it succeeds or fails, so repeat taps on one button
 * are ignored only while its request runs.
 */
package com.melvovio.taptarget.actions.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.taptarget.R;
import com.melvovio.taptarget.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CallFragment extends Fragment implements View.OnClickListener {

	private View v, call, callback;
	private JSONObject settings;

	private boolean loadingcall;
	private boolean loadingcallback;

	private String bundleid;

	/**
	 * settings must be non-null, since onActivityCreated reads its flags.
	 */
	public static CallFragment newInstance(String bundleid, JSONObject settings) {
		CallFragment fr = new CallFragment();
		fr.bundleid = bundleid;
		fr.settings = settings;

		return fr;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept and reused, detached from any previous parent before being
		// returned again.
		if (v == null)
			v = inflater.inflate(R.layout.fragment_call, container, false);
		else if (v.getParent() != null)
			((ViewGroup) v.getParent()).removeView(v);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		call = v.findViewById(R.id.call);
		callback = v.findViewById(R.id.callback);

		call.setOnClickListener(this);
		callback.setOnClickListener(this);

		// A missing flag reads as "", leaving that button and its wait view as the layout defines
		// them.
		if (settings.optString("callButton").equals("1")) {
			call.setVisibility(View.VISIBLE);
			v.findViewById(R.id.wait_call).setVisibility(View.VISIBLE);
		}
		if (settings.optString("callBackButton").equals("1")) {
			callback.setVisibility(View.VISIBLE);
			v.findViewById(R.id.wait_back).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Progress is shown on every tap, even one ignored because a request is already running.
		// The running thread hides it when done.
		getActivity().setProgressBarIndeterminateVisibility(true);
		if (v == call)
			call();
		else if (v == callback)
			callback();
	}

	private void call() {
		// Set on the UI thread and cleared by the worker, so a second tap while a call request
		// runs starts no second thread.
		if (!loadingcall) {
			loadingcall = true;
			new GetCallThread().start();
		}
	}

	private void callback() {
		if (!loadingcallback) {
			loadingcallback = true;
			new CallbackTread().start();
		}
	}

	private void stopProggress() {
		// The progress is hidden on the UI thread, and this is skipped entirely once the fragment
		// has no activity.
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					getActivity().setProgressBarIndeterminateVisibility(false);

				}
			});
	}

	private class GetCallThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {

				HttpPost post = new HttpPost(
						System.getProperty("taptarget.messaging_url",
						"https://analytics.sdk-vendor.example/0.1/messagingservice/") + "startCall");

				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair("bundle", bundleid));
				param.add(new BasicNameValuePair("deviceid", Utils
						.getDeviceId(getActivity())));

				post.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));

				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);

				// Only a 200 response opens the dialer. The tel string is parsed as a URI for
				// ACTION_DIAL, which shows the number without placing the call.
				if (response.getStatusLine().getStatusCode() == 200) {
					String resp = EntityUtils.toString(response.getEntity());
					JSONObject json = new JSONObject(resp);
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(json.getString("tel")));

					startActivity(intent);
				}
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Cleared after the try/catch, so a failed request also lets the button work again.
			loadingcall = false;
			stopProggress();
		}
	}

	private class CallbackTread extends Thread {

		@Override
		public void run() {
			super.run();
			try {

				HttpPost post = new HttpPost(
						System.getProperty("taptarget.messaging_url",
						"https://analytics.sdk-vendor.example/0.1/messagingservice/") + "addCallback");

				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair("tel", bundleid));
				param.add(new BasicNameValuePair("bundle", bundleid));
				param.add(new BasicNameValuePair("deviceid", Utils
						.getDeviceId(getActivity())));

				post.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));

				HttpClient client = new DefaultHttpClient();
				// The response is not examined; any status is treated as finished.
				client.execute(post);
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}

			loadingcallback = false;
			stopProggress();
		}
	}
}
