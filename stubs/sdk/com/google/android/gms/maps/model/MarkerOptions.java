/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions: where a marker
 * stands. Nothing is drawn, so its image is not kept.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {

	private LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
