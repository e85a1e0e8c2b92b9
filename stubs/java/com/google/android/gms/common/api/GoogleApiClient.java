package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services: a client of the APIs it was built with. connect() reports
 * onConnected on the main thread, as Google Play services does; the stand-in's service is always
 * there, so a connection never fails.
 */
public class GoogleApiClient {

	private final List<Api> apis;
	private final List<ConnectionCallbacks> connectionCallbacks;
	/** Kept as given; the stand-in's connections never fail, so none is called. */
	private final List<OnConnectionFailedListener> connectionFailedListeners;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private volatile boolean connected = false;

	private GoogleApiClient(Builder builder) {
		apis = new ArrayList<Api>(builder.apis);
		connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
		connectionFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.connectionFailedListeners);
	}

	public void connect() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Like Google Play services, connecting a connected client reports nothing again.
				if (connected)
					return;
				connected = true;
				for (ConnectionCallbacks callbacks : connectionCallbacks)
					callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean hasConnectedApi(Api api) {
		return connected && apis.contains(api);
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {

		private final List<Api> apis = new ArrayList<Api>();
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> connectionFailedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			connectionFailedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			if (apis.isEmpty())
				throw new IllegalStateException("must call addApi() to add at least one API");
			return new GoogleApiClient(this);
		}
	}
}
