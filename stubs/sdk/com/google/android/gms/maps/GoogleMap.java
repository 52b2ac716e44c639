/*
 * Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap. Nothing is drawn (no map
 * tiles here); the map keeps the markers added to it and the camera it was moved to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	/** Told when a camera move ends; the app passes none. */
	public interface CancelableCallback {
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	/** A whole-world view until the app moves the camera. */
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** Nothing is drawn, so there is no location dot to show. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	/** Removes every marker. */
	public void clear() {
		markers.clear();
	}

	/** Nothing is drawn, so the camera is at the new place at once. */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		cameraPosition = new CameraPosition(update.target, update.zoom);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}
}
