// Stand-in for Google Play services' GoogleApiClient (common.api), written from the app's callers
// (GPSService): a client built for some Apis whose connect() reports onConnected to its callbacks,
// posted on the main Looper, as the services it stands for are always there.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected;
	private boolean connecting;

	private final Runnable connection = new Runnable() {
		@Override
		public void run() {
			connecting = false;
			connected = true;
			for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
				callback.onConnected(null);
			}
		}
	};

	private GoogleApiClient(Builder builder) {
		this.context = builder.context;
		this.callbacks = builder.callbacks;
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		if (!connected && !connecting) {
			connecting = true;
			handler.post(connection);
		}
	}

	public void disconnect() {
		handler.removeCallbacks(connection);
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public static final class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
		private final List<Api> apis = new ArrayList<>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		/** Kept for the client's failures; connecting to the stand-in services does not fail. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			if (apis.isEmpty()) {
				throw new IllegalArgumentException("must call addApi() to add at least one API");
			}
			return new GoogleApiClient(this);
		}
	}
}
