/*
 * Stand-in for Google Play services' fused location provider
 * (com.google.android.gms.location.FusedLocationProviderApi): hands on the fixes that Android's
 * own LocationManager reports, until the client disconnects.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

	FusedLocationProviderApi() {
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
			final LocationListener listener) {
		client.requestLocationUpdates(request.interval, new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		});
	}
}
