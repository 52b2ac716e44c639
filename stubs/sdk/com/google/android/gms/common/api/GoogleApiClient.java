/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. connect
 * reports connected (on the main thread, as Play services does); the fused location updates
 * asked for through it come from Android's own LocationManager and end on disconnect.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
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

	public static class Builder {
		private final Context context;
		private ConnectionCallbacks callbacks;

		public Builder(Context context) {
			this.context = context;
		}

		/** The only service the app asks for is location, which this client always offers. */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			this.callbacks = callbacks;
			return this;
		}

		/** Connecting never fails here, so this listener is never told anything. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks);
		}
	}

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final List<LocationListener> updates = new ArrayList<LocationListener>();
	private boolean connected;

	private GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public void connect() {
		if (connected) {
			return;
		}
		connected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// disconnect may have come first
				if (connected) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (LocationListener l : updates) {
			lm.removeUpdates(l);
		}
		updates.clear();
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Used by LocationServices.FusedLocationApi: fixes from the GPS provider, or the network
	 * provider when GPS is off, at most every intervalMillis, on the main thread, until
	 * disconnect.
	 */
	public void requestLocationUpdates(long intervalMillis, LocationListener listener) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		if (lm.isProviderEnabled(provider)) {
			lm.requestLocationUpdates(provider, intervalMillis, 0, listener, Looper.getMainLooper());
			updates.add(listener);
		}
	}
}
