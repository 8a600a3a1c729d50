// Stand-in for the Google Maps add-on (a device library that can't be had here): moves and zooms
// its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Centres the map on the point at once; the stand-in does not animate. */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mapView.setZoomLevel(zoomLevel);
		return mapView.getZoomLevel();
	}

	/** Picks the closest zoom level whose spans still hold the given spans. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoomLevel = MapView.MAX_ZOOM;
		while (zoomLevel > MapView.MIN_ZOOM && (mapView.latitudeSpanAt(zoomLevel) < latSpanE6
				|| mapView.longitudeSpanAt(zoomLevel) < lonSpanE6))
			zoomLevel--;
		mapView.setZoomLevel(zoomLevel);
	}
}
