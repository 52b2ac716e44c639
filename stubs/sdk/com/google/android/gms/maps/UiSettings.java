/*
 * Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: the blank map has no buttons to show.
 */
package com.google.android.gms.maps;

public class UiSettings {

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
