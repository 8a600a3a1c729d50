// Stand-in for the Google Maps add-on (a device library that can't be had here): something that
// a MapView draws over its map.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** MapView calls this form; it returns whether the overlay wants to be drawn again. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}
}
