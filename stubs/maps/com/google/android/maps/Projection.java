// Stand-in for the Google Maps add-on (a device library that can't be had here): turns a point
// into screen pixels of its MapView.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);
}
