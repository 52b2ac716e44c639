/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: how often
 * location fixes are wanted.
 */
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	long interval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	/** Android's LocationManager has no such bound: fixes come at most every interval. */
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	/** GPS is used whenever it is on, which is what high accuracy asks for. */
	public LocationRequest setPriority(int priority) {
		return this;
	}
}
