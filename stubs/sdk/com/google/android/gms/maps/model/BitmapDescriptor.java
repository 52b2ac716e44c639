/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: a marker's image.
 * Nothing is drawn, so it keeps no bitmap.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
