// Stand-in for the Google Maps add-on (a device library that can't be had here): the overlay of
// the user's own location. It has no location source of its own; subclasses bring one.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableMyLocation() {
		return false;
	}
}
