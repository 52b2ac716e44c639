/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationListener: hears
 * each new location fix.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

	void onLocationChanged(Location location);
}
